/*
 * Gates the app on the terms: the agreement flag in the "Umbrella" preferences decides whether the
 * dialog appears, and both paths end in openWelcome.
 */
package com.torraren.bicyclexa;

import android.content.Intent;
import android.os.Bundle;

import com.torraren.widget.PolicyDialog;

/**
 * Launcher: shows the terms on first use, then opens WelcomeActivity.
 */
public class PolicyActivity extends BaseActivity {
	private PolicyDialog policyDialog;

	private void openWelcome() {
		startActivity(new Intent(this, WelcomeActivity.class));
		// finish removes this screen, so going back from WelcomeActivity does not return to it.
		finish();
	}

	/**
	 * Called by PolicyDialog when the user agrees; the agreement is kept so later starts skip the
	 * dialog.
	 */
	public void onPolicyAgreed() {
		// commit writes synchronously, so the flag is stored before this activity finishes.
		getSharedPreferences("Umbrella", MODE_PRIVATE).edit().putBoolean("policy_agreed", true).commit();
		policyDialog.dismiss();
		openWelcome();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getSharedPreferences("Umbrella", MODE_PRIVATE).getBoolean("policy_agreed", false)) {
			openWelcome();
			// Returning here leaves policyDialog null; onPolicyAgreed is reached only from the
			// dialog.
			return;
		}
		policyDialog = new PolicyDialog(this, R.style.loading_dialog);
		policyDialog.show();
	}
}
