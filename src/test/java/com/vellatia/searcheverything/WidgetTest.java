/*
 * Checks under Robolectric that the home-screen widget shows a Search label and that tapping it
 * starts MainActivity.
 */
package com.vellatia.searcheverything;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Test
    public void tapOnTheWidgetOpensTheSearchScreen() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget returns a new widget id, and getViewFor gives the inflated view for it, so
        // the label and click action come from Widget.
        View widget = widgets.getViewFor(widgets.createWidget(Widget.class, R.layout.widget));
        assertEquals("Search", ((TextView) widget.findViewById(R.id.widgetSearch)).getText().toString());

        widget.findViewById(R.id.widgetSearch).performClick();
        // No activity actually launches; the test reads the intent the shadow application recorded
        // and compares its target class.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
