package com.braroto.fakehotspotdetector;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Creates the real service and hands its binder to the activity's bind, as Android would. */
    static FakeHotspotDetectorService bindableService(Application app) {
        FakeHotspotDetectorService service = Robolectric.buildService(FakeHotspotDetectorService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FakeHotspotDetectorService.class), service.onBind(null));
        return service;
    }

    static String text(ActivityController<MainActivity> controller, int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    @Test
    public void freshInstallOpensDisabledLayout() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals("ENABLE", text(main, R.id.left_button));
        assertEquals("FAQs", text(main, R.id.middle_button));
        assertEquals("SETTINGS", text(main, R.id.right_button));
        assertEquals(app.getString(R.string.wiretap_removal_is_disabled), text(main, R.id.singleLineTextView));
        assertEquals(app.getString(R.string.main_text_disabled_), text(main, R.id.mainTextView));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void savedProtectionOpensEnabledLayoutAndStartsService() {
        Prefs.setWiretapRemovalEnabled(app, true);
        Prefs.setInternetReminderSkipped(app, true);
        bindableService(app);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals("DISABLE", text(main, R.id.left_button));
        assertEquals(app.getString(R.string.main_text_enabled_), text(main, R.id.mainTextView));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FakeHotspotDetectorService.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("StartedByActivity", 0));
    }
}
