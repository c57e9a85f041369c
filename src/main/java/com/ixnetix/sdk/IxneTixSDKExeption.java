package com.ixnetix.sdk;

/**
 * Thrown inside IxneTixSDKConfig when the config asset or a key is missing; caught and
 * printed there.
 */
public class IxneTixSDKExeption extends Exception {

	private static final long serialVersionUID = 7201631905169909875L;
	public IxneTixSDKExeption() {
		super();
	}

	public IxneTixSDKExeption(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public IxneTixSDKExeption(String detailMessage) {
		super(detailMessage);
	}

	public IxneTixSDKExeption(Throwable throwable) {
		super(throwable);
	}

}
