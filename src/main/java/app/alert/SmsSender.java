/*
 * Asks a server to send an SMS by queuing a form-encoded Volley POST, then reports the outcome to
 * an optional ResultListener. sendMessage only enqueues; the listener is called later from
 * Volley's callbacks, and errors are also recorded with Crashlytics.
 */
package app.alert;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;

public class SmsSender {

	public RequestQueue requestQueue;
	public ResultListener listener;

	public SmsSender(RequestQueue requestQueue, ResultListener listener) {
		super();
		this.requestQueue = requestQueue;
		this.listener = listener;
	}

	/**
	 * onError receives the HTTP status of the failed response, or 0 when there was none.
	 */
	public interface ResultListener {
		void onError(final int code);

		void onSuccess();

	}

	/**
	 * phoneNumbersString is sent unchanged as a single parameter.
	 */
	public void sendMessage(String phoneNumbersString, String smsBody,
			String serialNo, String deviceMacID) {

		final Map<String, String> params = new HashMap<String, String>();
		params.put("numberOfSmsReceverOrEmergencyNumberList",
				phoneNumbersString);
		params.put("messageBodyContent", smsBody);
		// Empty until the device's serial number has been read: Volley sends no null value.
		params.put("serial_no", serialNo != null ? serialNo : "");
		params.put("macId", deviceMacID);

		final Response.Listener<String> responseListener = new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				// Any response Volley delivers here counts as success; the body is not read.
				if (listener != null) {
					listener.onSuccess();
				}

			}
		};

		final Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				FirebaseCrashlytics.getInstance().recordException(error);
				if (listener != null) {
					// A timeout or an unreachable service gives no response, and so no status.
					listener.onError(error.networkResponse != null ? error.networkResponse.statusCode : 0);
				}

			}
		};

		// The URL comes from the "valrt.sms.url" system property, falling back to the built-in
		// address.
		StringRequest request = new StringRequest(
				Request.Method.POST,
				System.getProperty("valrt.sms.url", "https://alerts.example/CloudApp/rest/app/notification/message"),
				responseListener, errorListener) {
			@Override
			public Map<String, String> getParams() {
				return params;
			}

		};

		requestQueue.add(request);

	}

}
