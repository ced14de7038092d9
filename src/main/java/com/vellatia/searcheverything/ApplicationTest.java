/*
 * Test case that runs the plain Android Application class under the framework's test harness.
 */
package com.vellatia.searcheverything;

import android.app.Application;
import android.test.ApplicationTestCase;

public class ApplicationTest extends ApplicationTestCase<Application> {
    public ApplicationTest() {
        super(Application.class);
    }
}
