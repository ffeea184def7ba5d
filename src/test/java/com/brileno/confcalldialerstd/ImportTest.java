/*
 * Tests importing gateways from a configuration string, either typed as an import code, reached
 * through a short link, or opened as a config link. A local ShortenerServer on a free port answers
 * the shortening requests; its URL is stored under URL_SHORTENER_API_KEY, and AsyncTasks run
 * inline so the lookups finish within each test. Offered entries appear in SelectEntriesForImport,
 * and only the ticked rows are added to the gateway list.
 */
package com.brileno.confcalldialerstd;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.ixneria.ccd.GenericHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

import standin.ShortenerServer;

public class ImportTest extends AppTest {

    /**
     * Two entries separated by |, named Berlin and Austin, each with a name, a number, a flag and
     * a dial template that uses phone-number and conf-code.
     */
    private static final String GATEWAYS = "Berlin;+4930123;n;phone-number,,conf-code,#|Austin;+1512123;n;phone-number,,conf-code,#|";

    private ShortenerServer shortener;

    @Before
    public void startShortener() throws Exception {
        // Port 0 lets the system choose a free port, which getPort then reads back.
        shortener = new ShortenerServer(0);
        GenericHelper.setStringPreferenceValue(RuntimeEnvironment.getApplication(), GenericHelper.URL_SHORTENER_API_KEY,
                "http://127.0.0.1:" + shortener.getPort() + "/urlshortener/v1/url");
        // Runs AsyncTasks inline so the lookup started by an import finishes before the
        // assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        startMain();
    }

    @After
    public void stopShortener() {
        // Stops the server after each test so the next test can start its own.
        shortener.stop();
    }

    private static String encoded(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8");
    }

    private ManualSetupImportAction importCode(String code) {
        // Opens the manual import screen directly, types the code, presses import, and idles so
        // the lookup and any screen it starts are done.
        ManualSetupImportAction screen = open(ManualSetupImportAction.class, new Intent());
        ((EditText) screen.findViewById(R.id.setupImportCode)).setText(code);
        tap(screen, R.string.import_code);
        idle();
        return screen;
    }

    @Test
    public void importCodeOffersItsGatewaysAndImportsTheTickedOne() throws Exception {
        String shortUrl = shortener.shorten("http://config.app.example/" + encoded(GATEWAYS));
        // Only the part after the short-link host is typed, as it would be entered by hand.
        importCode(shortUrl.substring("http://goo.gl/".length()));
        SelectEntriesForImport select = open(SelectEntriesForImport.class, started(SelectEntriesForImport.class));
        assertEquals("[Berlin, Austin]", Start.rows(select.findViewById(R.id.importerEntriesList)).toString());

        // Ticks row 1, Austin, so that only Austin is added.
        tapRow(select.findViewById(R.id.importerEntriesList), 1);
        tap(select, R.string.import_selected);
        resumeMain();

        assertEquals("[Austin]", Start.rows(main.get().findViewById(R.id.bridgesList)).toString());
    }

    @Test
    public void unknownImportCodeShowsTheToast() {
        importCode("nothing");

        assertEquals(true, ShadowToast.getTextOfLatestToast().startsWith("No valid configuration was found"));
    }

    @Test
    public void v2LinkOffersTheGatewaysOfItsLongUrl() throws Exception {
        String shortUrl = shortener.shorten("http://config.dialer.example/" + encoded(GATEWAYS));
        // The short link's id is moved onto the v2 path of the config host; the expected rows show
        // it resolves back to the long URL with both gateways.
        open(ConfigurationRetrieval.class, new Intent(Intent.ACTION_VIEW, Uri.parse(shortUrl.replace("http://goo.gl/", "http://config.dialer.example/v2/"))));
        idle();

        SelectEntriesForImport select = open(SelectEntriesForImport.class, started(SelectEntriesForImport.class));

        assertEquals("[Berlin, Austin]", Start.rows(select.findViewById(R.id.importerEntriesList)).toString());
    }

    @Test
    public void confirmedConfigLinkAddsItsGateways() throws Exception {
        // A full config link carries the encoded gateways itself; the test expects a confirm
        // dialog and then both gateways added.
        open(ConfigurationRetrieval.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://config.dialer.example/" + encoded(GATEWAYS))));

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        resumeMain();

        // The gateway list is in name order, so Austin comes first.
        assertEquals("[Austin, Berlin]", Start.rows(main.get().findViewById(R.id.bridgesList)).toString());
    }
}
