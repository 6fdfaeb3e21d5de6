package com.galtelio.edu.zxapp.commons;

import android.os.Looper;

public class LooperThread extends Thread {
	
	private Looper looper;

	@Override
	public void run() {
		Looper.prepare();
		// Stays null until run has prepared the loop, so quit must only be called after that.
		looper = Looper.myLooper();
		Looper.loop();
	}

	public Looper getLooper() {
		return looper;
	}
	
	public void quit() {
		getLooper().quit();
	}
	
}
