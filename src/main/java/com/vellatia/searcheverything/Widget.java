package com.vellatia.searcheverything;

import android.appwidget.AppWidgetProvider;

/*
 * Implementation of App Widget functionality.
 */
public class Widget extends AppWidgetProvider {
}
