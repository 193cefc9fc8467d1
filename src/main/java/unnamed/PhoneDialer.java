package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

/**
 * Asks the user to confirm, then dials the given number through platformRequest and exits.
 */
public final class PhoneDialer {

    public static void dial(Alert alert, String number) {
        try {
            // A null alert is replaced with a new one, so the error branch still has an alert to
            // show.
            if (alert == null) {
                alert = new Alert();
            }

            alert.show(3, "Press OK to dial and exit the application.");

            // The number is dialled only for that key. Any other key leaves without dialling.
            if (alert.lastKey == 32) {
                MIDPMoblet.getInstance().platformRequest("tel:" + number);
                MIDPMoblet.getInstance().exit();
            }

        } catch (Throwable t) {
            alert.show(3, "Dialing not supported.");
        }
    }
}
