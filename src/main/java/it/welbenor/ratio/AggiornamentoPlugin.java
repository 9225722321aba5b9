package it.welbenor.ratio;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Plugin Capacitor che scarica l'APK dell'aggiornamento e ne chiede
 * l'installazione; in più tiene acceso lo schermo, chiede il permesso del
 * microfono e apre i file ricevuti con un'app esterna.
 *
 * Risposte di installa:
 *   - { avviato: true  } → il download è partito; a fine download il
 *                          ricevitore apre l'installazione.
 *   - { avviato: false, serveConsenso: true } → l'utente deve consentire a Ratio
 *                          d'installare app: rimanda a chiediConsenso.
 *   - reject            → problema nel preparare o avviare il download.
 *
 * Il download va nella cartella Download dei file esterni dell'app, da cui il
 * FileProvider può servire l'APK ad Android.
 */
@CapacitorPlugin(
  name = "Aggiornamento",
  // Permesso del microfono, chiesto a runtime con chiediMicrofono.
  permissions = {
    @Permission(alias = "microfono", strings = { Manifest.permission.RECORD_AUDIO })
  }
)
public class AggiornamentoPlugin extends Plugin {

    private static final String NOME_FILE = "Ratio-aggiornamento.apk";

    private long idDownload = -1;
    private BroadcastReceiver ricevitore;

    // Resolves with the build flavor, for example "sito", so the web side can tell which build it
    // is running in.
    @PluginMethod
    public void canale(PluginCall call) {
        JSObject risposta = new JSObject();
        risposta.put("canale", BuildConfig.FLAVOR);
        call.resolve(risposta);
    }

    /** Dice se l'app ha il consenso a installare pacchetti. */
    @PluginMethod
    public void puoInstallare(PluginCall call) {
        JSObject risposta = new JSObject();
        risposta.put("consentito", consensoConcesso());
        call.resolve(risposta);
    }

    /**
     * Accende o spegne il «sempre acceso» dello schermo, sia sulla finestra
     * dell'attività sia sulla WebView.
     */
    @PluginMethod
    public void tieniSchermoAcceso(PluginCall call) {
        // A missing or null "acceso" counts as false, so calling with no arguments turns the
        // always-on screen off.
        boolean acceso = Boolean.TRUE.equals(call.getBoolean("acceso", false));
        // Window flags are changed on the UI thread. The call resolves right away, without waiting
        // for the change.
        getActivity().runOnUiThread(() -> {
            if (acceso) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            // If the bridge or WebView is not ready, only the window flag changes.
            if (getBridge() != null && getBridge().getWebView() != null) {
                getBridge().getWebView().setKeepScreenOn(acceso);
            }
        });
        JSObject risposta = new JSObject();
        risposta.put("acceso", acceso);
        call.resolve(risposta);
    }

    /** Chiede il permesso del microfono, se manca, e risponde se è concesso. */
    @PluginMethod
    public void chiediMicrofono(PluginCall call) {
        // If the permission is already granted, the call answers without showing a prompt.
        if (getPermissionState("microfono") == PermissionState.GRANTED) {
            rispondiMicrofono(call);
            return;
        }
        // "esitoMicrofono" must match the name of the @PermissionCallback method below, because
        // Capacitor calls it by that name.
        requestPermissionForAlias("microfono", call, "esitoMicrofono");
    }

    // Runs after the user answers and resolves with the current state, whether granted or denied.
    @PermissionCallback
    private void esitoMicrofono(PluginCall call) {
        rispondiMicrofono(call);
    }

    private void rispondiMicrofono(PluginCall call) {
        JSObject risposta = new JSObject();
        risposta.put("consentito", getPermissionState("microfono") == PermissionState.GRANTED);
        call.resolve(risposta);
    }

    /** Manda l'utente alla pagina delle impostazioni «installa app sconosciute». */
    @PluginMethod
    public void chiediConsenso(PluginCall call) {
        // Below Android 8 there is no per-app setting, so the call just resolves. It never waits
        // for the user to come back; puoInstallare tells whether consent was given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent impostazioni = new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getContext().getPackageName())
            );
            // getContext() need not be an Activity, so the settings page starts in a new task.
            impostazioni.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(impostazioni);
        }
        call.resolve();
    }

    /**
     * Scarica l'APK dall'indirizzo ricevuto e, a fine download, ne chiede
     * l'installazione. Se il consenso a installare non c'è, non scarica nulla
     * e lo segnala.
     */
    @PluginMethod
    public void installa(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("Manca l'indirizzo dell'aggiornamento");
            return;
        }
        // Missing consent resolves instead of rejecting, and nothing is downloaded.
        if (!consensoConcesso()) {
            JSObject risposta = new JSObject();
            risposta.put("avviato", false);
            risposta.put("serveConsenso", true);
            call.resolve(risposta);
            return;
        }

        try {
            File file = new File(
                getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                NOME_FILE
            );
            // Un eventuale file di un download precedente va tolto prima di
            // riscaricarlo con lo stesso nome.
            if (file.exists() && !file.delete()) {
                call.reject("Non riesco a liberare lo spazio del download precedente");
                return;
            }

            DownloadManager.Request richiesta = new DownloadManager.Request(Uri.parse(url));
            richiesta.setTitle("Ratio");
            richiesta.setDescription("Scarico l'aggiornamento…");
            richiesta.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            );
            // The destination must keep NOME_FILE so it is the same file the receiver will open.
            richiesta.setDestinationInExternalFilesDir(
                getContext(),
                Environment.DIRECTORY_DOWNLOADS,
                NOME_FILE
            );
            richiesta.setMimeType("application/vnd.android.package-archive");

            DownloadManager gestore = (DownloadManager) getContext()
                .getSystemService(Context.DOWNLOAD_SERVICE);
            if (gestore == null) {
                call.reject("Servizio di download non disponibile");
                return;
            }

            // Il ricevitore si registra prima di accodare, così non perde la
            // notifica di un download che finisce subito.
            registraRicevitore(file);
            // This overwrites any earlier id, so only the latest download is watched.
            idDownload = gestore.enqueue(richiesta);

            JSObject risposta = new JSObject();
            risposta.put("avviato", true);
            risposta.put("serveConsenso", false);
            call.resolve(risposta);
        } catch (Exception e) {
            // Also covers URLs that DownloadManager.Request refuses, such as schemes other than
            // http and https.
            call.reject("Download non riuscito: " + e.getMessage());
        }
    }

    /**
     * Sotto Android 8 il consenso non serve; da lì in su lo dice il
     * PackageManager.
     */
    private boolean consensoConcesso() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        // canRequestPackageInstalls exists only from Android 8, hence the version check above.
        return getContext().getPackageManager().canRequestPackageInstalls();
    }

    private void registraRicevitore(File file) {
        // Drops the receiver of any earlier installa, so only one receiver is ever registered.
        scollega();
        ricevitore = new BroadcastReceiver() {
            @Override
            public void onReceive(Context contesto, Intent intento) {
                long completato = intento.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // The broadcast arrives for every download the system finishes. Other ids are
                // ignored, and the receiver stays registered for ours.
                if (completato != idDownload) {
                    return; // non è il nostro download
                }
                // Unregisters first, so one download leads to at most one attempt to install.
                scollega();
                if (!scaricatoBene(completato)) {
                    notificaEsito(false, "Il download non è andato a buon fine");
                    return;
                }
                if (!pacchettoDellApp(file)) {
                    // A package with another name is removed and never handed to the installer.
                    file.delete();
                    notificaEsito(false, "Il file scaricato non è un aggiornamento di Ratio");
                    return;
                }
                try {
                    // The authority is the package name plus ".fileprovider", the same one
                    // apriFile uses.
                    Uri uri = FileProvider.getUriForFile(
                        getContext(),
                        getContext().getPackageName() + ".fileprovider",
                        file
                    );
                    Intent installa = new Intent(Intent.ACTION_VIEW);
                    installa.setDataAndType(uri, "application/vnd.android.package-archive");
                    // NEW_TASK because the context may not be an Activity. The read grant lets the
                    // installer open the content URI.
                    installa.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION
                    );
                    getContext().startActivity(installa);
                    // ok: true means the installer was opened, not that the update was installed.
                    notificaEsito(true, null);
                } catch (Exception e) {
                    // Se Android rifiuta, lo si segnala invece di sparire.
                    notificaEsito(false, e.getMessage());
                }
            }
        };
        IntentFilter filtro = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From Android 13 registration needs an explicit export flag. Earlier versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(ricevitore, filtro, Context.RECEIVER_EXPORTED);
        } else {
            getContext().registerReceiver(ricevitore, filtro);
        }
    }

    /**
     * Controlla che l'APK scaricato sia un pacchetto di quest'app; la firma
     * la verifica poi Android, che aggiorna un'app solo con la stessa chiave.
     */
    private boolean pacchettoDellApp(File file) {
        PackageInfo info = getContext().getPackageManager()
            .getPackageArchiveInfo(file.getPath(), 0);
        // A file that cannot be parsed as an APK gives null and counts as not this app's package.
        return info != null && getContext().getPackageName().equals(info.packageName);
    }

    private boolean scaricatoBene(long id) {
        DownloadManager gestore = (DownloadManager) getContext()
            .getSystemService(Context.DOWNLOAD_SERVICE);
        if (gestore == null) {
            return false;
        }
        Cursor cursore = gestore.query(new DownloadManager.Query().setFilterById(id));
        try {
            if (cursore != null && cursore.moveToFirst()) {
                int colonna = cursore.getColumnIndex(DownloadManager.COLUMN_STATUS);
                // getColumnIndex gives -1 for a missing column. Only STATUS_SUCCESSFUL counts;
                // failed, paused or pending downloads, and ids with no row, give false.
                return colonna >= 0
                    && cursore.getInt(colonna) == DownloadManager.STATUS_SUCCESSFUL;
            }
        } finally {
            if (cursore != null) {
                cursore.close();
            }
        }
        return false;
    }

    private void notificaEsito(boolean ok, String errore) {
        JSObject evento = new JSObject();
        evento.put("ok", ok);
        if (errore != null) {
            evento.put("errore", errore);
        }
        notifyListeners("installazione", evento);
    }

    private void scollega() {
        if (ricevitore != null) {
            try {
                // Throws if the receiver is already unregistered. That is ignored, and the field
                // is cleared so later calls do nothing.
                getContext().unregisterReceiver(ricevitore);
            } catch (Exception ignored) {
                // già scollegato: va benissimo così
            }
            ricevitore = null;
        }
    }

    /**
     * Apre un file, offrendo di scegliere l'app con «Apri con».
     *   - {} → la scelta dell'app è stata aperta.
     *   - reject → nessun'app sa aprire quel tipo di file, o il file non si
     *              è potuto preparare.
     *
     * `dati` è il contenuto in base64; lo si scrive nella cartella
     * «cache/allegati» dell'app e se ne condivide l'indirizzo col FileProvider,
     * con un'autorizzazione di sola lettura.
     */
    @PluginMethod
    public void apriFile(PluginCall call) {
        // With no "dati" the decoded content is empty and an empty file is opened. Invalid base64
        // throws and ends in the generic reject.
        String nome = call.getString("nome", "file");
        String mime = call.getString("mime", "");
        String base64 = call.getString("dati", "");
        try {
            byte[] dati = Base64.decode(base64, Base64.DEFAULT);
            File cartella = new File(getContext().getCacheDir(), "allegati");
            if (!cartella.exists() && !cartella.mkdirs()) {
                call.reject("Non riesco a preparare il file");
                return;
            }
            // Sostituisce i caratteri non validi nei nomi di file, barre
            // comprese, così il nome non esce dalla cartella.
            String pulito = nome == null
                ? ""
                : nome.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
            // A name that is blank after replacing characters, for example "  ", falls back to
            // "file". "a/b.pdf" becomes "a_b.pdf".
            if (pulito.isEmpty()) {
                pulito = "file";
            }
            File destinazione = new File(cartella, pulito);
            // A later file with the same name overwrites this one.
            try (FileOutputStream uscita = new FileOutputStream(destinazione)) {
                uscita.write(dati);
            }

            // Intuisce il tipo dall'estensione, se non è stato indicato.
            if (mime == null || mime.isEmpty() || mime.equals("application/octet-stream")) {
                int punto = pulito.lastIndexOf('.');
                String dedotto = punto >= 0
                    ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        pulito.substring(punto + 1).toLowerCase()
                    )
                    : null;
                mime = dedotto == null ? "*/*" : dedotto;
            }

            Uri uri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                destinazione
            );
            Intent apri = new Intent(Intent.ACTION_VIEW);
            apri.setDataAndType(uri, mime);
            apri.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser opens even when no app can take the type, so the check is made here.
            if (apri.resolveActivity(getContext().getPackageManager()) == null) {
                throw new ActivityNotFoundException();
            }
            // The read grant is set on both the inner intent and the chooser.
            Intent scelta = Intent.createChooser(apri, "Apri con");
            scelta.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getContext().startActivity(scelta);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            call.reject("Sul telefono non c'è un'app che apra questo tipo di file");
        } catch (Exception e) {
            call.reject("Non riesco ad aprire il file: " + e.getMessage());
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Unregisters on destroy so the receiver does not outlive the plugin. A download that
        // finishes afterward is not installed.
        scollega();
        super.handleOnDestroy();
    }
}
