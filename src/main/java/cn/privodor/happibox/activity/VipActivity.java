package cn.privodor.happibox.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;

import cn.privodor.happibox.common.Constants;
import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.PreferenceAdapter;
import cn.privodor.happibox.db.KVDbAdapter;
import cn.privodor.happibox.widget.SyncDialog;
import cn.brivotor.recollection.R;

/**
 * The VIP screen: the server's VIP page with a buy button. Opened with buy_now, it goes straight
 * to the payment named by which_payment, or to the payment chooser. A payment is made through
 * PaymentService; the VIP state itself only ever comes from the server, through a sync.
 */
public class VipActivity extends NoticeActivity {

	public static final String PAYMENT_ALIPAY = "payment_alipay";
	public static final String PAYMENT_PAYPAL = "payment_paypal";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// NoticeActivity's save button is reused as the buy button.
		bSave.setText(rString(R.string.buy_vip));
		bSave.setVisibility(View.VISIBLE);
		bSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choosePayment();
			}
		});

		// NoticeActivity finishes at once when offline; nothing is bought then.
		if (!isFinishing() && getIntent().getBooleanExtra("buy_now", false)) {
			// A missing or unknown which_payment opens the payment chooser.
			String whichPayment = getIntent().getStringExtra("which_payment");
			if (PAYMENT_ALIPAY.equals(whichPayment)) {
				payByAlipay();
			} else if (PAYMENT_PAYPAL.equals(whichPayment)) {
				payByPaypal();
			} else {
				choosePayment();
			}
		}
	}

	@Override
	public String getUrl() {
		// t changes every second, so URLs built in different seconds differ.
		return Constants.HTTP_HOST + "vip/index.php"
				+ String.format("?user_id=%d&user_token=%s&t=%d",
						PreferenceAdapter.getInstance(getApplicationContext()).getCurrentUserID(),
						KVDbAdapter.getInstance(getApplicationContext()).getUserToken(),
						Util.getNowTimestamp());
	}

	@Override
	public int getTitleStringID() {
		return R.string.vip_function;
	}

	/**
	 * Pays here instead of opening this screen again, as NoticeActivity does.
	 */
	@Override
	protected boolean payByAlipay() {
		pay(PaymentService.METHOD_ALIPAY);
		return true;
	}

	@Override
	protected boolean payByPaypal() {
		pay(PaymentService.METHOD_PAYPAL);
		return true;
	}

	private void pay(String method) {
		// The result dialog follows only after PaymentService.pay returns, and this runs on the UI
		// thread.
		Util.toastShort(this, rString(R.string.paying));
		int userID = PreferenceAdapter.getInstance(getApplicationContext()).getCurrentUserID();
		boolean paid = PaymentService.pay(method, userID);
		showPayResult(paid);
	}

	/**
	 * After a payment the VIP state is fetched from the server by a sync, and the page is loaded
	 * again so it shows the server's answer.
	 */
	private void showPayResult(boolean paid) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (paid) {
			builder.setMessage(rString(R.string.pay_success));
			new SyncDialog(this).start();
			mWebView.reload();
		} else {
			builder.setMessage(rString(R.string.pay_failed));
		}
		builder.setPositiveButton(rString(R.string.ok), null);
		builder.create().show();
	}

	/**
	 * Stand-in for the payment service (the Alipay secure-pay plugin and PayPal checkout). No
	 * payment can be made through it: every request is answered as not paid.
	 */
	static class PaymentService {
		static final String METHOD_ALIPAY = "alipay";
		static final String METHOD_PAYPAL = "paypal";

		static boolean pay(String method, int userID) {
			Util.logD("PaymentService stand-in: " + method + " payment for user " + userID
					+ " answered unpaid");
			return false;
		}
	}
}
