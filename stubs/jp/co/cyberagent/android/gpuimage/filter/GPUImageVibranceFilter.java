// Stand-in for GPUImage for Android's GPUImageVibranceFilter (jp.co.cyberagent.android.gpuimage), as
// the app's fork of it: the served 2.1.0 AAR lacks the fork's members and carries Android-only
// native code. The app names the filter (catalogs, saved filter classes); it renders nowhere here.
package jp.co.cyberagent.android.gpuimage.filter;

public class GPUImageVibranceFilter extends GPUImageFilter {
}
