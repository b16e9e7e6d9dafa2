/*
 * Holds the parts of a navigator bundle: a NavigatorPlugin, a path Qualifier, a result Qualifier
 * and a Guide. Getters prefer a directly held qualifier or guide and otherwise ask the plugin,
 * passing the plugin context. addComponentToBundle sorts incoming objects by interface, and
 * qualifiers also by the PathQualifier or ResultQualifier annotation on their class. It records
 * fields annotated with Parameter, ElementId or TypeId under a class key, and getClassObject,
 * reset, isReqdFull and toString all use the same keys. Because both qualifiers share the
 * Qualifier interface, the annotation classes serve as their keys.
 */
package com.solnevia.impl.plugins;

import com.solnevia.impl.util.FileUtils;
import com.solnevia.navigation.GraphView;
import com.solnevia.navigation.Guide;
import com.solnevia.navigation.Qualifier;
import com.solnevia.plugins.ElementId;
import com.solnevia.plugins.Parameter;
import com.solnevia.plugins.PathQualifier;
import com.solnevia.plugins.PluginException;
import com.solnevia.plugins.ResultQualifier;
import com.solnevia.plugins.TypeId;
import com.solnevia.plugins.types.NavigatorBundle;
import com.solnevia.plugins.types.NavigatorPlugin;
import com.solnevia.plugins.types.Plugin;
import com.solnevia.policies.PolicyChain;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NavigatorBundleImpl extends PluginBundleBase implements NavigatorBundle
{
    /**
     * Both qualifier slots hold the Qualifier type; only the key, PathQualifier.class or
     * ResultQualifier.class, tells them apart in parameterMap.
     */
    private Qualifier pathQualifier;
    private Qualifier resultQualifier;
    private Guide guide;
    private NavigatorPlugin plugin;
    final protected static String FOLDER_NAME = "navigators";

    @Override
    public Qualifier getPathQualifier()
    {
        // Lookup order is the held qualifier, then the plugin's qualifier built from the plugin
        // context, then null; the plugin is asked on every call.
        if (pathQualifier != null)
        {
            return pathQualifier;
        }
        else if (plugin != null)
        {
            return plugin.getPathQualifier(getPluginContext());
        }
        else
        {
            return null;
        }
    }

    @Override
    public Qualifier getResultQualifier()
    {
        // Same order as getPathQualifier: the held result qualifier, then the plugin's, then null.
        if (resultQualifier != null)
        {
            return resultQualifier;
        }
        else if (plugin != null)
        {
            return plugin.getResultQualifier(getPluginContext());
        }
        else
        {
            return null;
        }
    }

    @Override
    public Guide getGuide()
    {
        // A held guide wins; otherwise the plugin is asked each time, and with neither the result
        // is null.
        if (guide != null)
        {
            return guide;
        }
        else if (plugin != null)
        {
            return plugin.getGuide(getPluginContext());
        }
        else
        {
            return null;
        }
    }

    @Override
    public GraphView getGraphView()
    {
        // A graph view can only come from the plugin; there is no directly held view.
        if (plugin != null)
        {
            return plugin.getGraphView(getPluginContext());
        }
        else
        {
            return null;
        }
    }

    @Override
    public PolicyChain getPolicies()
    {
        // Policies likewise come only from the plugin, and the result is null without one.
        if (plugin != null)
        {
            return plugin.getPolicies(getPluginContext());
        }
        else
        {
            return null;
        }
    }

    @Override
    public Plugin getPlugin()
    {
        return plugin;
    }

    @Override
    public boolean isActive()
    {
        // The bundle is active when any one of the four slots is filled.
        if ((guide == null) && (pathQualifier == null) && (resultQualifier == null) && (plugin == null))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    @Override
    protected boolean isReqdFull() throws Exception
    {
        // Held components are checked in the order path qualifier, result qualifier, guide,
        // plugin. For each one, every stored parameter name is read as a public field, and the
        // first field that is null and required gives false. For example, a guide whose required
        // ElementId field is still null makes the bundle not full.
        if (pathQualifier != null)
        {
            Map<String, Object> paramSet = parameterMap.get(PathQualifier.class);
            if (paramSet != null)
            {
                for (String fieldName : paramSet.keySet())
                {
                    Field field = pathQualifier.getClass().getField(fieldName);
                    if ((field.get(pathQualifier) == null) && (isRequired(field)))
                    {
                        return false;
                    }
                }
            }
        }
        if (resultQualifier != null)
        {
            Map<String, Object> paramSet = parameterMap.get(ResultQualifier.class);
            if (paramSet != null)
            {
                for (String fieldName : paramSet.keySet())
                {
                    Field field = resultQualifier.getClass().getField(fieldName);
                    if ((field.get(resultQualifier) == null) && (isRequired(field)))
                    {
                        return false;
                    }
                }
            }
        }

        if (guide != null)
        {
            Map<String, Object> paramSet = parameterMap.get(Guide.class);
            if (paramSet != null)
            {
                for (String fieldName : paramSet.keySet())
                {
                    Field field = guide.getClass().getField(fieldName);
                    if ((field.get(guide) == null) && (isRequired(field)))
                    {
                        return false;
                    }
                }
            }
        }
        if (plugin != null)
        {
            Map<String, Object> paramSet = parameterMap.get(NavigatorPlugin.class);
            for (String fieldName : paramSet.keySet())
            {
                Field field = plugin.getClass().getField(fieldName);
                if ((field.get(plugin) == null) && (isRequired(field)))
                {
                    return false;
                }
            }
        }
        return true;
    }

    protected boolean isRequired(Field field)
    {
        Annotation[] annotations = field.getAnnotations();
        for (Annotation a : annotations)
        {
            if ((a.annotationType().equals(Parameter.class)) && (field.getAnnotation(Parameter.class).required()))
            {
                return true;
            }
            if ((a.annotationType().equals(ElementId.class)) && (field.getAnnotation(ElementId.class).required()))
            {
                return true;
            }
            if ((a.annotationType().equals(TypeId.class)) && (field.getAnnotation(TypeId.class).required()))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    protected final boolean isApprovedInterface(Class<?>[] classes)
    {
        // only the first declared interface is examined
        for (Class c2 : classes)
        {
            // True when that first interface is Qualifier, Guide or NavigatorPlugin.
            if (!(c2.equals(Qualifier.class)) && !(c2.equals(Guide.class)) && !(c2.equals(NavigatorPlugin.class)))
            {
                return false;
            }
            return true;
        }
        // An empty interface array is not approved.
        return false;
    }

    @Override
    protected boolean isApprovedSuperClass(Class<?> superClass)
    {
        // No superclass is approved, so navigator components are recognised only through their
        // interfaces.
        return false;
    }

    @Override
    protected Object getClassObject(Class<?> requestedClass) throws Exception
    {
        Object obj = null;
        // Qualifier.class itself is not a key; qualifiers are found by their annotation class,
        // matching how addComponentToBundle stored them.
        if (requestedClass.equals(PathQualifier.class))
            obj = pathQualifier;
        else if (requestedClass.equals(ResultQualifier.class))
            obj = resultQualifier;
        else if (requestedClass.equals(Guide.class))
            obj = guide;
        else if (requestedClass.equals(NavigatorPlugin.class))
            obj = plugin;

        if (obj == null)
        {
            throw new Exception("Cannot find a class object of type " + requestedClass.getSimpleName() + ".");
        }
        return obj;
    }

    @Override
    protected final Object[] addComponentToBundle(Class<?> requestedClass, Object plugin) throws Exception
    {
        log.debug("Parsing navigation class {}.", requestedClass.getName());
        // The NavigatorPlugin test comes first. A Qualifier whose class has neither annotation
        // falls through to null without being tested as a Guide, because the Guide branch is an
        // else-if.
        if (plugin instanceof NavigatorPlugin)
        {
            log.trace("Found NavigatorPlugin class");
            this.plugin = (NavigatorPlugin) plugin;

            List<Field> list = parseAnnotations(this.plugin.getClass());

            addParameters(NavigatorPlugin.class, list);
            return new Object[] { NavigatorPlugin.class, this.plugin };
        }
        if (plugin instanceof Qualifier)
        {
            log.trace("Found Qualifier class.");
            Qualifier q = (Qualifier) plugin;
            // The annotation is read from requestedClass. A class annotated with both goes to the
            // path slot, since that test comes first; for example, a @PathQualifier class returns
            // {PathQualifier.class, q}.
            if (requestedClass.isAnnotationPresent(PathQualifier.class))
            {
                log.trace("Found Path Qualifier annotated class.");
                pathQualifier = q;
                List<Field> list = parseAnnotations(pathQualifier.getClass());

                addParameters(PathQualifier.class, list);
                return new Object[] { PathQualifier.class, pathQualifier };
            }
            if (requestedClass.isAnnotationPresent(ResultQualifier.class))
            {
                log.trace("Found Result Qualifier annotated class.");
                resultQualifier = q;
                List<Field> list = parseAnnotations(resultQualifier.getClass());

                addParameters(ResultQualifier.class, list);
                return new Object[] { ResultQualifier.class, resultQualifier };
            }
        }
        else if (plugin instanceof Guide)
        {
            log.trace("Found Guide class");
            guide = (Guide) plugin;
            List<Field> list = parseAnnotations(guide.getClass());

            addParameters(Guide.class, list);
            return new Object[] { Guide.class, guide };
        }
        return null;
    }

    /**
     * Collects the class's public fields for parseFieldsForAnnotations, along with the three
     * annotation types that mark navigator parameters.
     */
    protected List<Field> parseAnnotations(Class<?> classType)
    {
        return parseFieldsForAnnotations(classType.getFields(), Parameter.class, ElementId.class, TypeId.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void reset() throws PluginException
    {
        try
        {
            if (plugin != null)
            {
                // Each held slot is rebuilt from its class and stored back into its field, and
                // then the values stored under its key are re-applied by name.
                plugin = (NavigatorPlugin) constructInstance(plugin.getClass());
                Map<String, Object> params = parameterMap.get(NavigatorPlugin.class);
                for (String key : params.keySet())
                {
                    setFieldValue(NavigatorPlugin.class, key, params.get(key));
                }
            }
            if (pathQualifier != null)
            {
                pathQualifier = (Qualifier) constructInstance(pathQualifier.getClass());
                Map<String, Object> params = parameterMap.get(PathQualifier.class);
                if (params != null)
                {
                    for (String key : params.keySet())
                    {
                        setFieldValue(PathQualifier.class, key, params.get(key));
                    }
                }
            }
            if (resultQualifier != null)
            {
                resultQualifier = (Qualifier) constructInstance(resultQualifier.getClass());
                Map<String, Object> params = parameterMap.get(ResultQualifier.class);
                if (params != null)
                {
                    for (String key : params.keySet())
                    {
                        setFieldValue(ResultQualifier.class, key, params.get(key));
                    }
                }
            }
            if (guide != null)
            {
                guide = (Guide) constructInstance(guide.getClass());
                Map<String, Object> params = parameterMap.get(Guide.class);
                if (params != null)
                {
                    for (String key : params.keySet())
                    {
                        setFieldValue(Guide.class, key, params.get(key));
                    }
                }
            }
        }
        catch (Exception e)
        {
            // A PluginException passes through as it is; any other exception is wrapped once.
            if (e instanceof PluginException)
            {
                throw (PluginException) e;
            }
            throw new PluginException(e);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();

        if (plugin != null)
        {
            builder.append("NavigatorPlugin: " + plugin.toString() + " ");
            // Each stored parameter name is followed by its field's simple type name; a failed
            // field lookup is skipped so the rest still print.
            for (String fieldName : getFieldNames(NavigatorPlugin.class))
            {
                builder.append(fieldName + ": ");
                try
                {
                    builder.append(plugin.getClass().getField(fieldName).getType().getSimpleName() + " ");
                }
                catch (Exception e)
                {
                }
            }
            builder.append(FileUtils.lineSeparator());
        }

        if (pathQualifier != null)
        {
            builder.append("PathQualifier: " + pathQualifier.toString() + " ");
            Set<String> fieldNames = getFieldNames(PathQualifier.class);
            if (fieldNames != null)
            {
                for (String fieldName : fieldNames)
                {
                    builder.append(fieldName + ": ");
                    try
                    {
                        builder.append(pathQualifier.getClass().getField(fieldName).getType().getSimpleName() + " ");
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            builder.append(FileUtils.lineSeparator());
        }

        if (resultQualifier != null)
        {
            builder.append("ResultQualifier: " + resultQualifier.toString() + " ");
            Set<String> fieldNames = getFieldNames(ResultQualifier.class);
            if (fieldNames != null)
            {
                for (String fieldName : fieldNames)
                {
                    builder.append(fieldName + ": ");
                    try
                    {
                        builder.append(resultQualifier.getClass().getField(fieldName).getType().getSimpleName() + " ");
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            builder.append(FileUtils.lineSeparator());
        }

        if (guide != null)
        {
            builder.append("Guide: " + guide.toString() + " ");
            Set<String> fieldNames = getFieldNames(Guide.class);
            if (fieldNames != null)
            {
                for (String fieldName : fieldNames)
                {
                    builder.append(fieldName + ": ");
                    try
                    {
                        builder.append(guide.getClass().getField(fieldName).getType().getSimpleName() + " ");
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            builder.append(FileUtils.lineSeparator());
        }

        // Activity and validity are reported separately: isActive checks the slots, and isValid
        // comes from the base class.
        builder.append("Active: " + isActive() + " " + FileUtils.lineSeparator());
        builder.append("Valid: " + isValid());
        return builder.toString();
    }

    @Override
    public void clear()
    {
        // The base state is cleared first, then all four slots, which leaves isActive false.
        super.clear();
        plugin = null;
        pathQualifier = null;
        resultQualifier = null;
        guide = null;
    }
}
