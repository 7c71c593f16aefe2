/*
 * Keeps a registry from component ids to component classes and creates components on demand. init
 * scans the app's classes once for concrete IComponent classes carrying the Component annotation
 * and registers each under its annotated id, and RegisterComponent and UnregisterComponent change
 * the same map at run time. LoadComponet turns an id into an instance, reusing one held weakly in
 * loadedComponents while it is still reachable, and LoadService goes through it. Within this class
 * each of the two maps is touched only inside a block synchronized on that map.
 */
package com.elrirel.services;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.common.internal.Preconditions;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import debug.DebugLog;
import app.util2.AppLogger;

public class ComponentFactoryImpl implements IComponentFactory {
    public final String tag = "ComponentFactoryImpl";
    public static ComponentFactoryImpl instance = new ComponentFactoryImpl();
    public boolean inited = false;

    /**
     * Map component id to its currently loaded object.
     */
    public HashMap<String, WeakReference<IComponent>> loadedComponents = new HashMap<String, WeakReference<IComponent>>();
    /**
     * Map component id to its class. Could be registered/unregistered at runtime.
     */
    public Map<String, Class<? extends IComponent>> componentClasses = new HashMap<String, Class<? extends IComponent>>();

    public ComponentFactoryImpl() {}

    /**
     * Scan failures are logged and swallowed and inited is set regardless, so the factory still
     * serves whatever got registered before the failure plus later RegisterComponent calls.
     */
    public void init(Context context){
        try {
            scanForComponents(context);
        } catch (Exception err) {
            AppLogger.logException(tag, err);
        }
        inited = true;
    }

    public static ComponentFactoryImpl getInstance() {
        return instance;
    }

    /**
     * Walks the class and each superclass, checking only the interfaces each one declares
     * directly; a class extending BaseComponent passes because BaseComponent lists IComponent, and
     * Object's null superclass ends the walk with false.
     */
    public static boolean hasComponentInterface( Class<?> cls) {
        if (cls == null) return false;
        {
            Class<?>[] inters = cls.getInterfaces();
            if (inters != null) {
                for (Class<?> r : inters) {
                    if (r.equals(IComponent.class))
                        return true;
                }
            }
        }
        return hasComponentInterface(cls.getSuperclass());
    }

    public static boolean isConcreteComponent(Class<?> cls) {
        // Interfaces report the abstract modifier, so IComponent itself and abstract bases such as
        // BaseComponent are rejected here even though their names pass isComponentClassName.
        int modifiers = cls.getModifiers();
		if (Modifier.isAbstract(modifiers)) {
			return false;
		}
        return hasComponentInterface(cls);
    }

    @Override
    public IComponent LoadComponet(String componentID) {
        // This check sits outside the try block, so calling before init throws to the caller
        // instead of returning null.
        Preconditions.checkArgument(inited, "Component must be inited first");
        IComponent component = null;
        try {
            if (TextUtils.isEmpty(componentID))
                return null;
            {
                synchronized (loadedComponents) {
                    WeakReference<IComponent> ref = loadedComponents.get(componentID);
                    if (ref != null) {
                        component = ref.get();
                        if (component != null)
                            return component;
                    }
                }
                {
                    // Reached when there is no cache entry or its referent has been collected; the
                    // class lookup takes its own lock, and the instance is built with the class's
                    // no-argument constructor.
                    Class<? extends IComponent> theclass = null;
                    synchronized (componentClasses) {
                        theclass = componentClasses.get(componentID);
                    }
                    if (theclass != null) {
                        component = theclass.newInstance();
                        if (component != null) {
                            // Load runs before the instance is cached, so a Load that throws
                            // leaves nothing cached and the catch below logs it and returns null.
                            component.Load(this);
                            synchronized (loadedComponents) {
                                loadedComponents.put(componentID, new WeakReference<IComponent>(component));
                            }
                        }
                        return component;
                    }
                }
            }
        } catch (Exception err) {
            AppLogger.error(tag, "Failed to load component:%s",  componentID);
            AppLogger.logException(tag, err);
        }
        return null;
    }

    @Override
    public IService LoadService(String componentID, String serviceID) {
        IService iService = null;
        // Null when the component can't be loaded; otherwise the component alone decides what,
        // possibly null, to return for the service id.
        IComponent component = LoadComponet(componentID);
        if(component != null){
            iService = component.GetService(serviceID);
        }
        return iService;
    }

    @Override
    public void RegisterComponent(String componentID, Class<? extends IComponent> theclass) {
        Preconditions.checkArgument(inited, "Component must be inited first");
        // A null class or empty id is ignored silently after the init check; a duplicate id is
        // only warned about, and the new class replaces the old one.
        if (theclass == null)
            return;
        if (TextUtils.isEmpty(componentID))
            return;
        synchronized (componentClasses) {
            if (componentClasses.containsKey(componentID)) {
                AppLogger.warn(tag, "Dup register component for id:%s",  componentID);
            }
            // Only the class map changes: an instance already held in loadedComponents under this
            // id is still returned by LoadComponet while it stays reachable.
            componentClasses.put(componentID, theclass);
        }
    }

    @Override
    public void UnregisterComponent(String componentID) {
        Preconditions.checkArgument(inited, "Component must be inited first");
        if (TextUtils.isEmpty(componentID))
            return;
        synchronized (componentClasses) {
            componentClasses.remove(componentID);
        }
    }

    public final boolean isComponentClassName(String className) {
        // Accepts names such as "a.b.FooComponent" but not the annotation type "a.b.Component";
        // this filters names only, and scanFile still checks the class itself.
        if (className.endsWith("Component") && !className.endsWith(".Component"))
            return true;
        else
            return false;
    }

    public final void scanForComponents(Context context) throws IOException {
        String packageName = context.getPackageName();
        String sourceDir = context.getApplicationInfo().sourceDir;
        List<String> nameList = new ArrayList<String>();

        // An APK file is read as a dex file; otherwise (a folder, or a package holding no dex code,
        // as when the classes run from a class path) the class loader's folders are searched.
        if (sourceDir != null && !(new File(sourceDir).isDirectory()) && hasDexCode(sourceDir)) {
            DexFile dexfile = new DexFile(sourceDir);
            try {
                Enumeration<String> dexEntries = dexfile.entries();
                while (dexEntries.hasMoreElements()) {
                    String className = dexEntries.nextElement();
                    if (isComponentClassName(className)) {
                        nameList.add(className);
                    }
                }
            } finally {
                dexfile.close();
            }
        } else {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

            Enumeration<URL> tmp = classLoader.getResources("");
            while (tmp.hasMoreElements()) {
                String fileName = tmp.nextElement().getFile();
                // An empty resource name yields the class path roots, and only roots whose path
                // contains "bin" or "classes" are walked.
                if (fileName.contains("bin") || fileName.contains("classes"))
                    addComponentClassNames(new File(fileName), "", nameList);
            }

        }
        // Each collected dotted name becomes a relative File with no separator, so scanFile takes
        // it directly as a class name; classes are loaded through the app's own class loader.
        for (String name : nameList) {
            File source = new File(name);
            scanFile(source, packageName, context.getClassLoader());
        }

    }

    /** True when the package file holds dex code (an app's APK; a resources-only package has none). */
    public static boolean hasDexCode(String packagePath) {
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(packagePath)) {
            // A file that can't be opened as a zip gives false, which sends scanForComponents to
            // the class-folder search.
            return zip.getEntry("classes.dex") != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Adds the class names under a class folder (relative to it, e.g. "a/b/FooComponent.class"
     * gives "a.b.FooComponent") that are named as components.
     */
    public final void addComponentClassNames(File dir, String prefix, List<String> nameList) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                addComponentClassNames(file, prefix + name + ".", nameList);
            } else if (name.endsWith(".class")) {
                // Strips the six characters of ".class" and prepends the dotted folder path built
                // up by the recursion.
                String className = prefix + name.substring(0, name.length() - 6);
                if (isComponentClassName(className))
                    nameList.add(className);
            }
        }
    }

    public final void scanFile(File source, String packageName, ClassLoader loader) {
        String className = "";
        Class<?> theclass = null;
        if (source.isDirectory()) {
            for (File file : source.listFiles()) {
                scanFile(file, packageName, loader);
            }
        } else {
            String filePath = source.getName();
            // A path with no folder part is taken as a ready class name, which is how the dotted
            // names from scanForComponents arrive.
            if (source.getPath().equals(filePath))
                className = filePath;
            else {
                filePath = source.getPath();
                if (!filePath.endsWith(".class")) {
                    return;
                } else {
                    // A path like build/classes/com/x/app/FooComponent.class with package
                    // com.x.app becomes build.classes.com.x.app.FooComponent, then
                    // com.x.app.FooComponent after cutting at the package name's last occurrence;
                    // paths lacking the package name are skipped.
                    className = filePath.substring(0, filePath.length() - 6);
                    className = className.replace(System.getProperty("file.separator"), ".");
                    int extractStartIdx = className.lastIndexOf(packageName);
                    if (extractStartIdx < 0)
                        return;
                    className = className.substring(className.lastIndexOf(packageName));
                }
            }

            try {
                // Passing false loads the class without running its static initialisers, so
                // scanning starts no component code.
                theclass = Class.forName(className, false, loader);
                if (isConcreteComponent(theclass)) {
                    Component annotation = theclass.getAnnotation(Component.class);
                    if (null != annotation) {
                        synchronized (componentClasses) {
                            // Unannotated classes are not registered; an annotated one replaces
                            // any earlier class with the same componentId, and the cast rests on
                            // the isConcreteComponent check.
                            componentClasses.put(annotation.componentId(), (Class<? extends IComponent>) theclass);
                        }
                    }
                }
            } catch (ClassNotFoundException e) {
                DebugLog.error("Couldn't create class.", e);
            }
        }
    }
}
