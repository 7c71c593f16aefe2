// Stand-in for androidsvg's SVGParserImpl (com.caverock.androidsvg.utils): the class comes only
// with androidsvg's later source, and Maven Central serves androidsvg 1.4, whose parser is a
// package-private SVGParser. Keeps the members its subclass uses: parse reads the SVG document's
// text into `document`, then calls the initEffectPaths hook, which a subclass overrides to build
// its effect paths from that text into `EffectPaths`.
package com.caverock.androidsvg.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class SVGParserImpl {
    protected String document;
    protected Object EffectPaths;

    public void parse(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
        document = new String(out.toByteArray(), StandardCharsets.UTF_8);
        initEffectPaths();
    }

    /** Called once the document is read; the base parser builds no effect paths. */
    public void initEffectPaths() {
    }
}
