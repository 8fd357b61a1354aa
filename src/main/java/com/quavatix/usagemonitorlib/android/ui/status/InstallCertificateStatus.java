/*
 * Fills a card prompting certificate installation. It uses an error icon, INSTALL_CERT as its
 * action, and certificate-specific title, subtitle and button text, with the app name inserted
 * into the body. Its kind stays at the inherited INFO default.
 */
package com.quavatix.usagemonitorlib.android.ui.status;

import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;

class InstallCertificateStatus extends StatusCard{
    InstallCertificateStatus() {
        action = Action.INSTALL_CERT;
        iconRes = R.drawable.status_error;
        title = ResourceStrings.getString(R.string.status_certificate_install_title);
        subtitle = ResourceStrings.getString(R.string.status_certificate_install_subtitle);
        bodyText = ResourceStrings.getString(R.string.status_certificate_install_body, ResourceStrings.getString(R.string.app_name));
        buttonLabel = ResourceStrings.getString(R.string.status_certificate_install_button);
    }
}
