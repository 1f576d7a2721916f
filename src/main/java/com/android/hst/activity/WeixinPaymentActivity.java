/*
 * Downloads an image from the URL passed in the "weixin_url" extra and shows it. A background
 * thread opens the URL stream and decodes it into the bitmap field. It then posts message 0x9527
 * to handler, which sets the bitmap on the image view on the main thread. The back button finishes
 * the screen.
 */
package com.android.hst.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.android.yishua.R;

import java.io.InputStream;
import java.net.URL;

public class WeixinPaymentActivity extends Activity implements View.OnClickListener{

	private Button backBtn;
	private ImageView imageview;
	private Bitmap bitmap;   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weixin_payment_layout);
		
		backBtn = (Button)findViewById(R.id.back_btn_id);
		backBtn.setOnClickListener(this);
		imageview=(ImageView)findViewById(R.id.imageView1);  
        // Any failure, such as a missing extra, a malformed URL or an I/O error, is only printed,
        // and the image view stays empty.
        new Thread(){  
            public void run() {  
                try {  
                	Intent intent = getIntent();
                	String urlString = intent.getExtras().getString("weixin_url");
                	Log.e("WeixinPayment", "urlString == " + urlString);
                    URL url=new URL(urlString);  
                                          
                    InputStream is=url.openStream();  
                    // decodeStream returns null when the data is not a decodable image, and the
                    // image view is then given null.
                    bitmap=BitmapFactory.decodeStream(is);  
                    handler.sendEmptyMessage(0x9527);  
                    is.close();  
                } catch (Exception e) {  
                    e.printStackTrace();  
                }  
            };  
        }.start();  
    }  
	 /**
	  * Created during field initialization on the main thread, so it exists before onCreate's
	  * thread posts to it and handles messages where views may be changed.
	  */
	 private Handler handler=new Handler(){  
        public void handleMessage(android.os.Message msg) {  
            if(msg.what==0x9527){      
                imageview.setImageBitmap(bitmap);  
            }  
        };  
    }; 

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn_id:
			finish();
			break;
		}
	}

}
