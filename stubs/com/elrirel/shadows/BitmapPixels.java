/*
 * Part of the stand-in for the app's own native library (see ShadowNativeMethods): the pixel work of
 * its mask, matte, region and cutout calls, in Java over the bitmaps' ARGB pixels.
 */
package com.elrirel.shadows;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

final class BitmapPixels {
    private BitmapPixels() {
    }

    static int[] read(Bitmap b) {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    static void write(Bitmap b, int[] px) {
        b.setPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
    }

    /** Each channel of a becomes the smaller (and) or the larger (or) of a's and b's. */
    static void combine(Bitmap a, Bitmap b, boolean and) {
        int[] pa = read(a);
        int[] pb = sameSize(b, a);
        for (int i = 0; i < pa.length; i++) {
            int r = 0;
            for (int shift = 0; shift < 32; shift += 8) {
                int ca = (pa[i] >>> shift) & 0xff;
                int cb = (pb[i] >>> shift) & 0xff;
                r |= (and ? Math.min(ca, cb) : Math.max(ca, cb)) << shift;
            }
            pa[i] = r;
        }
        write(a, pa);
    }

    /** b's pixels at a's size (b is drawn scaled when the sizes differ). */
    static int[] sameSize(Bitmap b, Bitmap a) {
        if (b.getWidth() == a.getWidth() && b.getHeight() == a.getHeight()) {
            return read(b);
        }
        return read(Bitmap.createScaledBitmap(b, a.getWidth(), a.getHeight(), true));
    }

    /** The image's alpha is multiplied by the mask's. */
    static void alphaMask(Bitmap img, Bitmap mask) {
        int[] p = read(img);
        int[] m = sameSize(mask, img);
        for (int i = 0; i < p.length; i++) {
            int a = Color.alpha(p[i]) * Color.alpha(m[i]) / 255;
            p[i] = (a << 24) | (p[i] & 0xffffff);
        }
        write(img, p);
    }

    /**
     * Softens the edges: the premultiplied pixels are blurred with the given horizontal and vertical
     * kernels; each pixel takes the blurred alpha (no more than its own when keepAlpha) and keeps its
     * colour, a pixel that was clear taking the blurred colour.
     */
    static void feather(Bitmap bitmap, float[] kx, float[] ky, boolean keepAlpha) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] src = read(bitmap);
        float[][] ch = new float[4][w * h];
        for (int i = 0; i < src.length; i++) {
            float a = Color.alpha(src[i]) / 255f;
            ch[0][i] = Color.alpha(src[i]);
            ch[1][i] = Color.red(src[i]) * a;
            ch[2][i] = Color.green(src[i]) * a;
            ch[3][i] = Color.blue(src[i]) * a;
        }
        for (float[] c : ch) {
            convolve(c, w, h, kx, true);
            convolve(c, w, h, ky, false);
        }
        for (int i = 0; i < src.length; i++) {
            int a = Math.round(ch[0][i]);
            int own = Color.alpha(src[i]);
            if (keepAlpha) {
                a = Math.min(a, own);
            }
            if (a <= 0) {
                src[i] = 0;
            } else if (own > 0) {
                src[i] = (Math.min(a, 255) << 24) | (src[i] & 0xffffff);
            } else {
                float k = 255f / ch[0][i];
                src[i] = Color.argb(Math.min(a, 255), clamp(ch[1][i] * k), clamp(ch[2][i] * k), clamp(ch[3][i] * k));
            }
        }
        write(bitmap, src);
    }

    private static int clamp(float v) {
        return Math.max(0, Math.min(255, Math.round(v)));
    }

    /** A flat kernel of 2r+1 taps. */
    static float[] box(int r) {
        float[] k = new float[2 * Math.max(r, 0) + 1];
        java.util.Arrays.fill(k, 1f / k.length);
        return k;
    }

    /** A Gaussian kernel of 2r+1 taps with the given deviation (a third of r when not positive). */
    static float[] gaussian(int r, float deviation) {
        r = Math.max(r, 0);
        float s = deviation > 0 ? deviation : Math.max(r / 3f, 0.5f);
        float[] k = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            k[i + r] = (float) Math.exp(-(i * i) / (2 * s * s));
            sum += k[i + r];
        }
        for (int i = 0; i < k.length; i++) {
            k[i] /= sum;
        }
        return k;
    }

    /** One pass along rows or columns; beyond the edges counts as clear. */
    private static void convolve(float[] c, int w, int h, float[] k, boolean rows) {
        int r = k.length / 2;
        if (r == 0) {
            return;
        }
        int lines = rows ? h : w, len = rows ? w : h;
        float[] line = new float[len];
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < len; i++) {
                line[i] = c[rows ? l * w + i : i * w + l];
            }
            for (int i = 0; i < len; i++) {
                float v = 0;
                for (int j = -r; j <= r; j++) {
                    int p = i + j;
                    if (p >= 0 && p < len) {
                        v += line[p] * k[j + r];
                    }
                }
                c[rows ? l * w + i : i * w + l] = v;
            }
        }
    }

    /** {left, top, right, bottom} of the pixels whose alpha exceeds the tolerance; null when none. */
    static int[] opaqueBounds(Bitmap b, int tolerance) {
        int w = b.getWidth();
        int[] p = read(b);
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = -1, bottom = -1;
        for (int i = 0; i < p.length; i++) {
            if (Color.alpha(p[i]) > tolerance) {
                int x = i % w, y = i / w;
                left = Math.min(left, x);
                right = Math.max(right, x);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
            }
        }
        return right < 0 ? null : new int[]{left, top, right + 1, bottom + 1};
    }

    /**
     * The outer border of each group of touching non-transparent pixels, traced clockwise from its
     * top-left pixel (Moore neighbours), as flat x,y pairs.
     */
    static int[][] borders(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight();
        int[] p = read(b);
        boolean[] seen = new boolean[p.length];
        List<int[]> out = new ArrayList<>();
        int[] dx = {1, 1, 0, -1, -1, -1, 0, 1};
        int[] dy = {0, 1, 1, 1, 0, -1, -1, -1};
        for (int start = 0; start < p.length; start++) {
            if (seen[start] || Color.alpha(p[start]) == 0) {
                continue;
            }
            // The group is marked, so each is traced once.
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(start);
            seen[start] = true;
            while (!queue.isEmpty()) {
                int i = queue.poll();
                for (int d = 0; d < 8; d++) {
                    int x = i % w + dx[d], y = i / w + dy[d];
                    if (x >= 0 && y >= 0 && x < w && y < h && !seen[y * w + x] && Color.alpha(p[y * w + x]) != 0) {
                        seen[y * w + x] = true;
                        queue.add(y * w + x);
                    }
                }
            }
            List<Integer> pts = new ArrayList<>();
            int x = start % w, y = start / w, dir = 7;
            do {
                pts.add(x);
                pts.add(y);
                int d = (dir + 6) % 8, k = 0;
                for (; k < 8; k++, d = (d + 1) % 8) {
                    int nx = x + dx[d], ny = y + dy[d];
                    if (nx >= 0 && ny >= 0 && nx < w && ny < h && Color.alpha(p[ny * w + nx]) != 0) {
                        x = nx;
                        y = ny;
                        dir = d;
                        break;
                    }
                }
                if (k == 8 || pts.size() > 4 * p.length) {
                    break;
                }
            } while (x != start % w || y != start / w);
            pts.add(start % w);
            pts.add(start / w);
            int[] arr = new int[pts.size()];
            for (int i = 0; i < arr.length; i++) {
                arr[i] = pts.get(i);
            }
            out.add(arr);
        }
        return out.toArray(new int[0][]);
    }

    /**
     * Flood fill from (x, y) over the pixels whose channels lie within lower below and upper above
     * the seed's; the filled pixels are set to color in mask, one pixel in from its edges (mask is
     * 2 px larger). Answers 0, or 1 when the seed lies outside the image.
     */
    static int floodFill(Bitmap img, Bitmap mask, int lower, int upper, int x, int y, int color) {
        int w = img.getWidth(), h = img.getHeight();
        if (x < 0 || y < 0 || x >= w || y >= h) {
            return 1;
        }
        int[] p = read(img);
        int[] m = read(mask);
        int mw = mask.getWidth();
        int seed = p[y * w + x];
        boolean[] seen = new boolean[p.length];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(y * w + x);
        seen[y * w + x] = true;
        while (!queue.isEmpty()) {
            int i = queue.poll();
            int px = i % w, py = i / w;
            m[(py + 1) * mw + px + 1] = color;
            int[][] next = {{px + 1, py}, {px - 1, py}, {px, py + 1}, {px, py - 1}};
            for (int[] n : next) {
                if (n[0] < 0 || n[1] < 0 || n[0] >= w || n[1] >= h || seen[n[1] * w + n[0]]) {
                    continue;
                }
                int c = p[n[1] * w + n[0]];
                boolean near = true;
                for (int shift = 0; shift < 24; shift += 8) {
                    int diff = ((c >>> shift) & 0xff) - ((seed >>> shift) & 0xff);
                    near &= diff >= -lower && diff <= upper;
                }
                if (near) {
                    seen[n[1] * w + n[0]] = true;
                    queue.add(n[1] * w + n[0]);
                }
            }
        }
        write(mask, m);
        return 0;
    }

    /** img's pixels where mask is drawn (or, inverse, where it is clear) become color. */
    static void colorByMask(Bitmap img, int color, Bitmap mask, boolean inverse) {
        int[] p = read(img);
        int[] m = sameSize(mask, img);
        for (int i = 0; i < p.length; i++) {
            if ((Color.alpha(m[i]) != 0) != inverse) {
                p[i] = color;
            }
        }
        write(img, p);
    }

    /** img's pixels where over is drawn take over's pixel. */
    static void drawOver(Bitmap img, Bitmap over) {
        int[] p = read(img);
        int[] o = sameSize(over, img);
        for (int i = 0; i < p.length; i++) {
            if (Color.alpha(o[i]) != 0) {
                p[i] = o[i];
            }
        }
        write(img, p);
    }

    /** Every drawn pixel takes the colour. */
    static void replaceDrawn(Bitmap img, int color) {
        int[] p = read(img);
        for (int i = 0; i < p.length; i++) {
            if (Color.alpha(p[i]) != 0) {
                p[i] = color;
            }
        }
        write(img, p);
    }

    /**
     * dst gets src where the mask is drawn, as it is; clear elsewhere. The mask is a selection, drawn
     * in the see-through colour the matte screen shows it in: its alpha is no opacity of the copy.
     */
    static void copyWithMask(Bitmap src, Bitmap dst, Bitmap mask) {
        int[] s = sameSize(src, dst);
        int[] m = sameSize(mask, dst);
        for (int i = 0; i < s.length; i++) {
            int a = Color.alpha(m[i]) == 0 ? 0 : Color.alpha(s[i]);
            s[i] = a == 0 ? 0 : (a << 24) | (s[i] & 0xffffff);
        }
        write(dst, s);
    }

    /**
     * Keys out the colour: a pixel of src whose hue lies within hueLimit percent of a half turn of
     * the key's, and whose saturation and brightness lie within satLimit and lightLimit percent of
     * the key's, is cleared in out; with edge, pixels up to edgeLimit percent beyond those limits
     * are cleared in part. reverse keeps the keyed pixels instead. scratch holds the alpha found.
     */
    static void greenScreen(Bitmap src, Bitmap scratch, Bitmap out, int key, int hueLimit, int satLimit,
                            int lightLimit, boolean edge, int edgeLimit, boolean reverse) {
        int[] s = read(src);
        float[] k = new float[3];
        Color.colorToHSV(key, k);
        float[] hsv = new float[3];
        int[] alpha = new int[s.length];
        float soft = edge ? Math.max(edgeLimit, 1) / 100f : 0f;
        for (int i = 0; i < s.length; i++) {
            Color.colorToHSV(s[i], hsv);
            float dh = Math.abs(hsv[0] - k[0]);
            dh = Math.min(dh, 360 - dh) / 180f;
            // how far past the limits the pixel lies, as a fraction (0 inside them)
            float past = Math.max(Math.max(dh - hueLimit / 100f, Math.abs(hsv[1] - k[1]) - satLimit / 100f),
                    Math.abs(hsv[2] - k[2]) - lightLimit / 100f);
            float keep = past <= 0 ? 0f : soft <= 0 ? 1f : Math.min(1f, past / soft);
            if (reverse) {
                keep = 1f - keep;
            }
            alpha[i] = Math.round(Color.alpha(s[i]) * keep);
        }
        if (scratch != null && scratch.getWidth() == src.getWidth() && scratch.getHeight() == src.getHeight()) {
            int[] a = new int[s.length];
            for (int i = 0; i < a.length; i++) {
                a[i] = alpha[i] << 24 | 0xffffff;
            }
            write(scratch, a);
        }
        for (int i = 0; i < s.length; i++) {
            s[i] = alpha[i] == 0 ? 0 : (alpha[i] << 24) | (s[i] & 0xffffff);
        }
        write(out, s);
    }
}
