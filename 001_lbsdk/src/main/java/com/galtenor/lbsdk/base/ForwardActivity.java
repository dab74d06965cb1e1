package com.galtenor.lbsdk.base;

import android.app.Activity;
import android.content.Intent;
import com.galtenor.lbsdk.util.Logger;

public class ForwardActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		try {
			Intent intent = getIntent();
			// "method" selects what to do with the wrapped "param" intent:
			// 1 = start activity, 2 = start service, 3 = send broadcast
			int method = intent.getIntExtra("method", 0);
			if (method == 1) {
				startActivity((Intent)intent.getParcelableExtra("param"));
			} else if (method == 2) {
				BaseUtil.startService((Intent)intent.getParcelableExtra("param"), this);
				
			} else if (method == 3) {
				sendBroadcast((Intent)intent.getParcelableExtra("param"));
			}

			Logger.log("ForwardActivity", "method=" + method);
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		finish();
	}
	
}
