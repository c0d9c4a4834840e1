package app.alert;

import c.a.b.o;
import c.a.b.p;
import c.a.b.t;
import c.a.b.v.h_2;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts an SMS request to the cloud service and reports the result through ResultListener.
 */
public class SmsSender {

	public o requestQueue;
	public ResultListener listener;

	public SmsSender(o requestQueue, ResultListener listener) {
		super();
		this.requestQueue = requestQueue;
		this.listener = listener;
	}

	public interface ResultListener {
		void onError(final int code);

		void onSuccess();

	}

	public void sendMessage(String phoneNumbersString, String smsBody,
			String serialNo, String deviceMacID) {

		final Map<String, String> params = new HashMap<String, String>();
		// These keys are the server's form field names, so their spelling must stay as is.
		params.put("numberOfSmsReceverOrEmergencyNumberList",
				phoneNumbersString);
		params.put("messageBodyContent", smsBody);
		params.put("serial_no", serialNo);
		params.put("macId", deviceMacID);

		final p.b_2<String> responseListener = new p.b_2<String>() {

			@Override
			public void a(String response) {

				// With no listener, the result is dropped.
				if (listener != null) {
					listener.onSuccess();
				}

			}
		};

		final p.a errorListener = new p.a() {

			@Override
			public void a(t error) {
				c.c.b.h.d_2.a()
						.b(error);
				if (listener != null) {
					listener.onError(error.b.a);
				}

			}
		};

		// 1 is the POST request method
		h_2 request = new h_2(
				1,
				"https://alerts.example/CloudApp/rest/app/notification/message",
				responseListener, errorListener) {
			@Override
			public Map<String, String> n() {
				return params;
			}

		};

		requestQueue.a(request);

	}

}
