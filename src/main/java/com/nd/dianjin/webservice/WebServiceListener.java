package com.nd.dianjin.webservice;

/** Told the outcome of an offer server request, on the main thread. */
public abstract class WebServiceListener<T> {

	/** state is 0 on success, otherwise a failure code; result is what the request returns. */
	public abstract void onResponse(int state, T result);
}
