// Stand-in for the billing SDK's trial check, which no registry serves. It is no billing
// service: it always answers unpaid, so X.startApp ends the MIDlet before the game starts.
package com.sincetimes.billing.midp;

import javax.microedition.midlet.MIDlet;

public final class TrialOnLaunches {
	public static boolean checkOnLaunchesBilling(MIDlet midlet) {
		return false;
	}
}
