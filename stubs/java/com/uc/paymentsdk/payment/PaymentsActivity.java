// Stand-in for the payment SDK's PaymentsActivity (com.uc.paymentsdk.payment), which no registry
// serves. Billing is not rebuilt: the screen answers "not paid" (RESULT_CANCELED) and closes.
// Only a test's own call to setAnswerPaid(true) makes it answer RESULT_OK.
package com.uc.paymentsdk.payment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class PaymentsActivity extends Activity {

	private static boolean sAnswerPaid = false;

	public static void init(Context context) {
	}

	/** For tests only. */
	public static void setAnswerPaid(boolean paid) {
		sAnswerPaid = paid;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(sAnswerPaid ? RESULT_OK : RESULT_CANCELED, getIntent());
		finish();
	}
}
