/*
 * Swing applet that signs a document id with a smart card's key when its button is pressed. init
 * builds the input field and the result area. The button runs signWithCard, which gets the
 * library, slot and PIN from SignDialog, replaces any earlier PKCS11Provider and hands off to
 * sign. sign does the card work and the optional POST and returns the text to show. destroy
 * unregisters the provider held in the shared field.
 */
package applet;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import name.quarovo.bart.util.Base64;
import name.quarovo.bart.util.gui.SignDialog;
import name.quarovo.bart.util.security.PKCS11Provider;
import name.quarovo.bart.util.security.SecurityUtil;

/**
 * The smart card signer applet. Its button asks in SignDialog for the card's PKCS#11 library, slot
 * and PIN, loads the card's key store through PKCS11Provider, signs the document id (parameter
 * documentId, editable in the field beside the button) with the card's key in SHA256withRSA and
 * shows the signer's certificate and the signature in Base64. When SlipURL is given, the signature
 * is posted there as a form: api-key, documentId, signature and certificate (DER), both Base64.
 * applet.Main runs it outside a browser.
 */
public class Applet extends java.applet.Applet {
    private final JTextField documentField = new JTextField();
    private final JTextArea resultArea = new JTextArea();
    /**
     * Set by each signing attempt and kept so that destroy can unregister it; null until the first
     * attempt.
     */
    private PKCS11Provider provider;

    @Override
    public void init() {
        final String documentId = getParameter("documentId");
        // A missing documentId parameter leaves the field empty; the field's text, not the
        // parameter, is what gets signed.
        documentField.setText(documentId == null ? "" : documentId);
        final JButton signButton = new JButton("Podpisz kartą");
        signButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                signWithCard();
            }
        });
        final JPanel top = new JPanel(new BorderLayout());
        top.add(documentField, BorderLayout.CENTER);
        top.add(signButton, BorderLayout.EAST);
        resultArea.setEditable(false);
        resultArea.setLineWrap(true);
        setLayout(new BorderLayout());
        add(top, BorderLayout.NORTH);
        add(new JScrollPane(resultArea), BorderLayout.CENTER);
        // applet.Main calls init after its frame is shown
        validate();
    }

    private void signWithCard() {
        final SignDialog dialog = new SignDialog();
        // When run returns false, nothing is signed and the current provider is left as it is.
        if (!dialog.run()) {
            return;
        }
        try {
            // destroy runs before the new provider is made, so a second press unregisters the
            // provider from the first.
            destroy();
            provider = new PKCS11Provider(dialog.getLibraryFileName(), dialog.getSmartCardSlotNo());
            resultArea.setText(sign(provider, dialog.getSmartCardPINCode(), documentField.getText(),
                    getParameter("SlipURL"), getParameter("api-key")));
        } catch (final Exception e) {
            // Every failure, from loading the library to a wrong PIN or the POST, is shown as this
            // text instead of leaving the event handler.
            resultArea.setText("Nie podpisano: " + e);
        }
    }

    /**
     * @return the text the applet shows: the signer's certificate, the signature and where it went
     */
    static String sign(final PKCS11Provider provider, final String pin, final String documentId,
            final String slipURL, final String apiKey) throws Exception {
        final KeyStore keyStore = provider.loadKeyStoreFromSmartCard(pin);
        // The alias chosen by SecurityUtil serves for both the certificate and the private key,
        // and the PIN also serves as the key's password.
        final String alias = SecurityUtil.getAlias(keyStore);
        final X509Certificate certificate = SecurityUtil.getX509Certificate(keyStore, alias);
        final Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(SecurityUtil.getPrivateKey(keyStore, alias, pin));
        // The signed data is the UTF-8 bytes of the id exactly as typed, so a verifier must use
        // the same bytes.
        signature.update(documentId.getBytes("UTF-8"));
        final String signatureText = Base64.encode(signature.sign());
        String result = "Podpisujący: " + certificate.getSubjectX500Principal() + "\nWystawca: "
                + certificate.getIssuerX500Principal() + "\nNumer certyfikatu: " + certificate.getSerialNumber()
                + "\nWażny do: " + certificate.getNotAfter() + "\nDokument: " + documentId
                + "\n\nPodpis (SHA256withRSA, Base64):\n" + signatureText;
        if (slipURL != null) {
            // Every value is URL-encoded because Base64 text can hold plus, slash and equals signs
            // that would otherwise change the form. A null api key is sent as an empty value.
            final String form = "api-key=" + URLEncoder.encode(apiKey == null ? "" : apiKey, "UTF-8")
                    + "&documentId=" + URLEncoder.encode(documentId, "UTF-8")
                    + "&signature=" + URLEncoder.encode(signatureText, "UTF-8")
                    + "&certificate=" + URLEncoder.encode(Base64.encode(certificate.getEncoded()), "UTF-8");
            final HttpURLConnection connection = (HttpURLConnection) new URL(slipURL).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            final OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            // getResponseCode completes the exchange and its status is appended to the text; the
            // response body is not read.
            result += "\n\nWysłano do " + slipURL + ": HTTP " + connection.getResponseCode();
            connection.disconnect();
        }
        return result;
    }

    @Override
    public void destroy() {
        if (provider != null) {
            provider.unregisterPKCS11Provider();
        }
    }
}
