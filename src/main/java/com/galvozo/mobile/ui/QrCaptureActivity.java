/*
 * Subclass of the ZXing embedded CaptureActivity that adds no behavior.
 */
package com.galvozo.mobile.ui;

import com.journeyapps.barcodescanner.CaptureActivity;

public class QrCaptureActivity extends CaptureActivity { }
