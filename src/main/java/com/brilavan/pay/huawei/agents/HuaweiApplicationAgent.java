/*
 * Registers the Application with Huawei Mobile Services during onCreate, then reports
 * initialisation finished through the base agent. attachBaseContext does nothing.
 */
package com.brilavan.pay.huawei.agents;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.huawei.hms.api.HuaweiMobileServicesUtil;
import com.brilavan.pay.manager.BasePayApplicationAgent;

public class HuaweiApplicationAgent extends BasePayApplicationAgent {
	
	public static final String AGENTNAME = "HuaweiApplication";

	@Override
	public void attachBaseContext(Application application, Context base) {
		
	}

	@Override
	public void onCreate(Application application) {
		Log.d("HuaweiApplicationAgent", "init huawei sdk");
		HuaweiMobileServicesUtil.setApplication(application);
		// Called after setApplication, so completion is reported only once the SDK already holds
		// the Application.
		onInitFinish();
	}

	@Override
	public int getPayType() {
		return 113;
	}

}
