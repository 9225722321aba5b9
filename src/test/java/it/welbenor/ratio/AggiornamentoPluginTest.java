/*
 * Runs MainActivity with its real Capacitor bridge under Robolectric, posting JSON messages to the
 * androidBridge JavaScript interface the way the page does. Each reply is read back as the last
 * JavaScript the WebView evaluated. chiama numbers a callbackId through manda, drains the loopers
 * in attendi and checks that the fromNative reply carries that id. Download tests first queue the
 * update with scarica, which writes the downloaded file and sets its status, then fire the
 * completion broadcast with completa. Setup order matters: the FileProvider cache is cleared and
 * installs are denied before the activity is built.
 */
package it.welbenor.ratio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

/** MainActivity with the real bridge; the page's messages go through androidBridge. */
@RunWith(RobolectricTestRunner.class)
public class AggiornamentoPluginTest {

    /**
     * MIME type expected both on the download request and on the install intent.
     */
    private static final String APK = "application/vnd.android.package-archive";

    private ActivityController<MainActivity> controllore;
    private MainActivity attivita;
    private WebView webView;
    /**
     * Counter for callback ids; JUnit makes a new instance per test, so ids restart at c1 in every
     * test.
     */
    private int ultimoId;

    @Before
    public void avvia() throws Exception {
        // FileProvider keeps the previous test's folders in a static cache.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, so reflection opens it and get(null) reads it without
        // an instance.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        PackageInfo webViewInstallata = new PackageInfo();
        webViewInstallata.packageName = "com.google.android.webview";
        webViewInstallata.versionName = "130.0.6723.58";
        // Registered before buildActivity so that a current WebView package with a version name
        // already exists when setup creates the bridge.
        ShadowWebView.setCurrentWebViewPackage(webViewInstallata);
        // Installs start out denied; tests that need them call consenti(true) themselves.
        consenti(false);
        // setup() runs create, start and resume, so the bridge and its WebView exist before any
        // test body runs.
        controllore = Robolectric.buildActivity(MainActivity.class).setup();
        attivita = controllore.get();
        webView = attivita.getBridge().getWebView();
    }

    @Test
    public void avvioServeLaPaginaColPonteEIlPlugin() throws Exception {
        // Asks the bridge's local server for the root directly instead of loading it in the
        // WebView.
        WebResourceResponse risposta = attivita.getBridge().getLocalServer()
            .shouldInterceptRequest(richiesta("https://localhost/"));
        String pagina = new String(risposta.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(pagina.contains("<title>Ratio</title>"));
        assertTrue(pagina.contains("androidBridge"));
        assertTrue(pagina.contains("\"name\":\"Aggiornamento\""));

        // With empty options, canale must answer with the channel sito.
        assertTrue(chiama("canale", "{}").contains("\"data\":{\"canale\":\"sito\"}"));
    }

    @Test
    public void puoInstallareDiceSeIlDispositivoConsente() {
        assertTrue(chiama("puoInstallare", "{}").contains("{\"consentito\":false}"));
        // Flipping the shadow package manager changes the very next answer, with no restart of the
        // activity.
        consenti(true);
        assertTrue(chiama("puoInstallare", "{}").contains("{\"consentito\":true}"));
    }

    @Test
    public void tieniSchermoAccesoAccendeESpegne() {
        assertTrue(chiama("tieniSchermoAcceso", "{\"acceso\":true}").contains("{\"acceso\":true}"));
        assertTrue(schermoAcceso());
        // Keeping the screen on is checked in two places: the window flag and the WebView's own
        // setting.
        assertTrue(webView.getKeepScreenOn());

        // A missing acceso option counts as false and clears both.
        assertTrue(chiama("tieniSchermoAcceso", "{}").contains("{\"acceso\":false}"));
        assertFalse(schermoAcceso());
        assertFalse(webView.getKeepScreenOn());
    }

    @Test
    public void chiediMicrofonoGiaConcessoNonChiede() {
        shadowOf(attivita.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(chiama("chiediMicrofono", "{}").contains("{\"consentito\":true}"));
        // No permission request was started, so an existing grant skips the prompt.
        assertNull(shadowOf(attivita).getNextStartedActivityForResult());
    }

    @Test
    public void chiediMicrofonoRiportaLaRispostaDellUtente() {
        assertTrue(rispostaAlMicrofono(false).contains("{\"consentito\":false}"));
        assertTrue(rispostaAlMicrofono(true).contains("{\"consentito\":true}"));
    }

    @Test
    public void chiediConsensoApreLeImpostazioniDelleAppSconosciute() {
        assertTrue(chiama("chiediConsenso", "{}").contains("\"success\":true"));
        Intent impostazioni = shadowOf(attivita).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, impostazioni.getAction());
        // The settings screen must target this app's own package.
        assertEquals(Uri.parse("package:ratio.nixsa.app"), impostazioni.getData());
        assertTrue((impostazioni.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void installaSenzaIndirizzoOConsensoNonScarica() {
        // Without a url the call fails with that message. With a url but no consent it answers
        // avviato false and serveConsenso true. In both cases nothing is queued with the
        // DownloadManager.
        assertTrue(chiama("installa", "{}").contains("Manca l'indirizzo dell'aggiornamento"));
        String risposta = chiama("installa", "{\"url\":\"https://example.org/r.apk\"}");
        assertTrue(risposta.contains("\"avviato\":false"));
        assertTrue(risposta.contains("\"serveConsenso\":true"));
        assertEquals(0, shadowOf(gestore()).getRequestCount());
    }

    @Test
    public void installaScaricaEApreLInstallazione() throws Exception {
        ShadowDownloadManager.ShadowRequest richiesta = scarica("ratio.apk", DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(Uri.parse("https://example.org/r.apk"), richiesta.getUri());
        assertEquals(APK, richiesta.getMimeType());

        // Il completamento di un altro download non cambia nulla.
        String prima = ultimaRisposta();
        // A completion for an id one above the queued request must start no installer and push no
        // new reply.
        completa(richiesta.getId() + 1);
        assertNull(shadowOf(attivita).getNextStartedActivity());
        assertEquals(prima, ultimaRisposta());

        completa(richiesta.getId());
        Intent installa = shadowOf(attivita).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installa.getAction());
        // The installer gets the FileProvider URI of the file scarica wrote, under the download
        // root.
        assertEquals(Uri.parse("content://ratio.nixsa.app.fileprovider/download/Ratio-aggiornamento.apk"), installa.getData());
        assertEquals(APK, installa.getType());
        // Exact equality, so no flags other than these two may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, installa.getFlags());
        assertTrue(ultimaRisposta().contains("{\"ok\":true}"));
    }

    @Test
    public void installaRifiutaUnPacchettoDiUnAltraApp() throws Exception {
        ShadowDownloadManager.ShadowRequest richiesta = scarica("altro.apk", DownloadManager.STATUS_SUCCESSFUL);
        completa(richiesta.getId());
        // A rejected package is deleted from where the download landed.
        assertFalse(new File(richiesta.getDestination().getPath()).exists());
        assertNull(shadowOf(attivita).getNextStartedActivity());
        assertTrue(ultimaRisposta().contains("\"ok\":false"));
        assertTrue(ultimaRisposta().contains("Il file scaricato non è un aggiornamento di Ratio"));
    }

    @Test
    public void installaSegnalaUnDownloadFallito() throws Exception {
        // The file is still copied, but the failed status alone must stop the install.
        completa(scarica("ratio.apk", DownloadManager.STATUS_FAILED).getId());
        assertNull(shadowOf(attivita).getNextStartedActivity());
        assertTrue(ultimaRisposta().contains("\"ok\":false"));
        assertTrue(ultimaRisposta().contains("Il download non è andato a buon fine"));
    }

    @Test
    public void dopoLaChiusuraIlDownloadNonSiInstalla() throws Exception {
        ShadowDownloadManager.ShadowRequest richiesta = scarica("ratio.apk", DownloadManager.STATUS_SUCCESSFUL);
        // After destroy the completion is broadcast anyway; the activity must no longer react, so
        // nothing starts.
        controllore.pause().stop().destroy();
        completa(richiesta.getId());
        assertNull(shadowOf(attivita).getNextStartedActivity());
    }

    @Test
    public void apriFileScriveIlFileEApreLaScelta() throws Exception {
        ComponentName lettore = new ComponentName("org.esempio.lettore", "org.esempio.lettore.Apri");
        IntentFilter tipi = new IntentFilter(Intent.ACTION_VIEW);
        tipi.addCategory(Intent.CATEGORY_DEFAULT);
        tipi.addDataType("application/pdf");
        tipi.addDataType("text/plain");
        shadowOf(attivita.getPackageManager()).addActivityIfNotPresent(lettore);
        // Registers a viewer for PDF and plain text, so the chooser has an app that can handle the
        // file.
        shadowOf(attivita.getPackageManager()).addIntentFilterForActivity(lettore, tipi);
        String dati = "JVBERi0=";  // "%PDF-" in base64
        // The slash in the name becomes an underscore, so the file stays directly inside allegati.
        assertTrue(chiama("apriFile", "{\"nome\":\"a/b.pdf\",\"dati\":\"" + dati + "\"}").contains("\"success\":true"));
        File file = new File(attivita.getCacheDir(), "allegati/a_b.pdf");
        assertEquals("%PDF-", new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII));
        Intent scelta = shadowOf(attivita).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, scelta.getAction());
        assertEquals("Apri con", scelta.getStringExtra(Intent.EXTRA_TITLE));
        Intent apri = scelta.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Uri.parse("content://ratio.nixsa.app.fileprovider/allegati/a_b.pdf"), apri.getData());
        assertEquals("application/pdf", apri.getType());
        assertTrue((apri.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A blank name falls back to file, the mime option sets the type, and the file is created
        // even without dati.
        chiama("apriFile", "{\"nome\":\"  \",\"mime\":\"text/plain\"}");
        assertTrue(new File(attivita.getCacheDir(), "allegati/file").exists());
        assertEquals("text/plain", shadowOf(attivita).getNextStartedActivity()
            .getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getType());

        // Data that is not valid base64 must make the call fail with that message.
        assertTrue(chiama("apriFile", "{\"nome\":\"x.pdf\",\"dati\":\"===\"}").contains("Non riesco ad aprire il file"));
    }

    private void consenti(boolean consentito) {
        // Goes through the application's package manager, so it also works in avvia before the
        // activity exists.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(consentito);
    }

    private boolean schermoAcceso() {
        // Reads the window flag directly instead of trusting the plugin's reply.
        return (attivita.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private DownloadManager gestore() {
        return (DownloadManager) attivita.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** Answers the permission prompt that chiediMicrofono opens, as the system answers it. */
    private String rispostaAlMicrofono(boolean concesso) {
        // Sent with manda rather than chiama because the reply only arrives after the permission
        // result comes back.
        String id = manda("chiediMicrofono", "{}");
        attendi();
        // Robolectric records the system permission prompt as an activity started for result, and
        // its names extra lists what was asked for.
        Intent domanda = shadowOf(attivita).getNextStartedActivityForResult().intent;
        String[] permessi = domanda.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, permessi);
        if (concesso) {
            // The grant is also applied to the application, so a later permission check agrees
            // with the result array.
            shadowOf(attivita.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        // The result carries both the names and the grant codes, as the system's reply does, so
        // the activity's permission callback sees a complete answer.
        shadowOf(attivita).receiveResult(domanda, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permessi)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                new int[] { concesso ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED }));
        return risposta(id);
    }

    /**
     * Queues the update download with consent given, as the page asks for it while listening to
     * "installazione", and puts the given apk where the download lands, with the given status.
     */
    private ShadowDownloadManager.ShadowRequest scarica(String apk, int stato) throws Exception {
        consenti(true);
        // The page listens to installazione before calling installa, so completion events have a
        // listener to reach.
        manda("addListener", "{\"eventName\":\"installazione\"}");
        assertTrue(chiama("installa", "{\"url\":\"https://example.org/r.apk\"}").contains("\"avviato\":true"));
        assertEquals(1, shadowOf(gestore()).getRequestCount());
        // Shadow.extract exposes the queued request's destination and lets the test set its
        // status.
        ShadowDownloadManager.ShadowRequest richiesta = Shadow.extract(shadowOf(gestore()).getRequest(0));
        File destinazione = new File(attivita.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Ratio-aggiornamento.apk");
        // The download must land in the app's external downloads folder under that fixed name.
        assertEquals(Uri.fromFile(destinazione), richiesta.getDestination());
        try (InputStream dati = getClass().getResourceAsStream("/" + apk)) {
            // Writes the test resource where the download would land, replacing any earlier copy.
            Files.copy(dati, destinazione.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // This status is what the plugin reads back from the DownloadManager once the completion
        // broadcast arrives.
        richiesta.setStatus(stato);
        return richiesta;
    }

    private void completa(long id) {
        attivita.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling the main looper delivers the broadcast and runs whatever the receiver posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String ultimaRisposta() {
        // Replies and events both reach the page as evaluated JavaScript, so this returns the
        // newest of either.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Posts the page's message for the plugin's method and returns its fromNative reply. */
    private String chiama(String metodo, String opzioni) {
        return risposta(manda(metodo, opzioni));
    }

    private String manda(String metodo, String opzioni) {
        // Pre-increment makes the first id of each test c1, then c2, and so on.
        String id = "c" + (++ultimoId);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + id + "\",\"pluginId\":\"Aggiornamento\",\"methodName\":\"" + metodo
                + "\",\"options\":" + opzioni + "}");
        return id;
    }

    private String risposta(String id) {
        attendi();
        String js = ultimaRisposta();
        // Matching the id proves the reply belongs to this call and not to an earlier one; on
        // failure the message shows the script.
        assertTrue(js, js.startsWith("window.Capacitor.fromNative(") && js.contains("\"callbackId\":\"" + id + "\""));
        return js;
    }

    /** Lets Capacitor's plugin thread, then the main thread, run what they were given. */
    private void attendi() {
        // This covers the plugin thread's looper. The main looper is idled last so it runs what
        // those tasks posted back to it.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebResourceRequest richiesta(String url) {
        // A minimal main-frame GET with no headers, which is all the local server needs here.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
