/*
 * Application class that takes all its behaviour from BaseApplication and adds nothing.
 */
package com.lantavia.securepass;

import u3.BaseApplication;

public final class AutofillApp extends BaseApplication {
}
