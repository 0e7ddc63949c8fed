package com.apptimize;

import java.security.cert.X509Certificate;

// Carries an unrecognised signing certificate to the error reporter.
class CertificateHolder extends Exception {
    final X509Certificate certificate;

    CertificateHolder(X509Certificate certificate) {
        super(certificate.getSubjectX500Principal().getName());
        this.certificate = certificate;
    }
}
