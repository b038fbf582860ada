package com.payu.custombrowser;

import android.support.v4.app.DialogFragment;

/**
 * Stand-in for the payment SDK's dialog listing UPI payment apps (billing SDK not available
 * here): the UPI bridge b hands one to the callback when a VPA is entered; it lists nothing.
 */
public class PackageListDialogFragment extends DialogFragment {
}
