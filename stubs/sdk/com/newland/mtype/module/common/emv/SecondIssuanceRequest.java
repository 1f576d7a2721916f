// Stands in for the Newland card-reader SDK (ME30/ME11): the host's answer handed back to the chip card.
package com.newland.mtype.module.common.emv;

public class SecondIssuanceRequest {
    private String authorisationResponseCode;
    private String authorisationCode;
    private byte[] issuerAuthenticationData;
    private byte[] issuerScriptTemplate1;
    private byte[] issuerScriptTemplate2;

    public String getAuthorisationResponseCode() {
        return authorisationResponseCode;
    }

    public void setAuthorisationResponseCode(String code) {
        this.authorisationResponseCode = code;
    }

    public void setAuthorisationCode(String code) {
        this.authorisationCode = code;
    }

    public void setIssuerAuthenticationData(byte[] data) {
        this.issuerAuthenticationData = data;
    }

    public void setIssuerScriptTemplate1(byte[] script) {
        this.issuerScriptTemplate1 = script;
    }

    public void setIssuerScriptTemplate2(byte[] script) {
        this.issuerScriptTemplate2 = script;
    }
}
