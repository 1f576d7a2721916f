package com.android.hst.jobs;

import static org.junit.Assert.assertEquals;

import com.android.hst.activity.MainMenuActivity;
import com.android.hst.activity.PosApplication;

import org.junit.Test;

public class LoginJobTest extends AppTest {
    @Test
    public void logsInOnTheChosenTerminal() {
        MainMenuActivity menu = login(0);
        assertEquals("ME30", PosApplication.deviceType);
        assertEquals("127.0.0.1", PosApplication.serverIpAddress);
        assertEquals(0, PosApplication.meansOfConnectingDevices);
    }
}
