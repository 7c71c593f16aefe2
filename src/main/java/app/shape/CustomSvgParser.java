/*
 * Overrides effect-path setup so SvgParser builds EffectPaths from the parser's document.
 */
package app.shape;

import com.caverock.androidsvg.utils.SVGParserImpl;

public class CustomSvgParser extends SVGParserImpl {
    @Override
    public void initEffectPaths() {
        EffectPaths = SvgParser.fromString(document);
    }
}
