/*
 * Hands out blend services by name: each of the two known names gets a BlendComposite, differing
 * only in the constructor flag, and any other name gets null.
 */
package layout.maker.gifedit.services;

import androidx.annotation.Keep;

import app.blend.BlendComposite;

import com.elrirel.services.BaseComponent;
import com.elrirel.services.Component;
import com.elrirel.services.IService;

@Component(componentId = "ImageEditComponent")
@Keep
public class ImageEditComponent extends BaseComponent {
    @Override
    public void OnLoad() {

    }

    @Override
    public IService onCreateService(String serviceName) {
        // serviceName must be non-null, since equals is called on it.
        if(serviceName.equals("ITwoImageEffect")){
            return new BlendComposite(true);
        }else if(serviceName.equals("IImageComposite")){
            return new BlendComposite(false);
        }
        return null;
    }
}
