// Stand-in for Google Mobile Ads' LoadAdError, which no registry here serves.
package com.google.android.gms.ads;

public class LoadAdError {
}
