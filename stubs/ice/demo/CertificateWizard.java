// Stand-in for the certificate wizard (ice.demo), which can't be had: an empty dialog;
// certificates are trusted through the JDK's trust store instead.
package ice.demo;

import java.awt.Dialog;
import java.awt.Frame;

public class CertificateWizard extends Dialog {

    public CertificateWizard(Frame owner) {
        super(owner, "Certificates");
    }
}
