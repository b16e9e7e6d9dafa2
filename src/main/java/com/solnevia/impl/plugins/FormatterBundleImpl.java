/*
 * Holds at most one FormatterPlugin and one FormatResultHandler for a formatter bundle.
 * addComponentToBundle puts each incoming object into the matching slot, records the annotated
 * fields under that interface's class key in parameterMap, and returns the key and instance as a
 * pair. getClassObject resolves instances by the same keys. reset rebuilds each held instance from
 * its class and re-applies the stored values by key. isReqdFull checks that required handler
 * fields have values.
 */
package com.solnevia.impl.plugins;

import com.solnevia.impl.util.FileUtils;
import com.solnevia.plugins.Parameter;
import com.solnevia.plugins.PluginException;
import com.solnevia.plugins.types.FormatterBundle;
import com.solnevia.plugins.types.FormatterPlugin;
import com.solnevia.plugins.types.Plugin;
import com.solnevia.transformation.FormatResultHandler;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FormatterBundleImpl extends PluginBundleBase implements FormatterBundle
{
    /**
     * A directly supplied handler takes precedence over one obtained from the plugin.
     */
    private FormatResultHandler handler = null;
    private FormatterPlugin plugin = null;

    protected void setFormatHandler(FormatResultHandler handler)
    {
        this.handler = handler;
    }

    @Override
    public FormatResultHandler getFormatHandler()
    {
        // The plugin is asked for a handler on every call that has no held handler, and each
        // result is bound to the context's graph database before it is returned.
        if (handler != null)
        {
            return handler;
        }
        if (plugin != null)
        {
            FormatResultHandler handler = plugin.getFormatHandler();
            handler.setGraphDatabase(getPluginContext().getGraphDatabase());
            return handler;
        }
        return null;
    }

    @Override
    public Plugin getPlugin()
    {
        return plugin;
    }

    @Override
    public boolean isActive()
    {
        // Only checks whether either slot is filled; required fields are checked separately in
        // isReqdFull.
        if ((handler != null) || (plugin != null))
        {
            return true;
        }
        return false;
    }

    @Override
    protected boolean isReqdFull() throws Exception
    {
        // Only the handler is inspected, never the plugin. For each parameter name stored under
        // FormatResultHandler, the public field is read from the handler, and the first one that
        // is null and required gives false. getField throws if a stored name is not a public field
        // of the handler's class.
        if (handler != null)
        {
            Map<String, Object> paramSet = parameterMap.get(FormatResultHandler.class);
            if (paramSet != null)
            {
                for (String fieldName : paramSet.keySet())
                {
                    Field field = handler.getClass().getField(fieldName);
                    if ((field.get(handler) == null) && (isRequired(field)))
                    {
                        return false;
                    }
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
        }
        return false;
    }

    @Override
    protected final Object[] addComponentToBundle(Class<?> requestedClass, Object plugin) throws Exception
    {
        log.debug("Parsing formatter class {}.", requestedClass.getName());
        // The plugin test comes first, so an object that implements both types lands only in the
        // plugin slot; an object of neither type yields null.
        if (plugin instanceof FormatterPlugin)
        {
            this.plugin = (FormatterPlugin) plugin;
            List<Field> list = parseFieldsForAnnotations(this.plugin.getClass().getFields(), Parameter.class);
            addParameters(FormatterPlugin.class, list);
            return new Object[] { FormatterPlugin.class, this.plugin };
        }
        if (plugin instanceof FormatResultHandler)
        {
            handler = (FormatResultHandler) plugin;
            List<Field> list = parseFieldsForAnnotations(handler.getClass().getFields(), Parameter.class);
            // The graph database is attached when the handler is added, because later calls return
            // this held handler directly.
            handler.setGraphDatabase(getPluginContext().getGraphDatabase());
            addParameters(FormatResultHandler.class, list);
            return new Object[] { FormatResultHandler.class, handler };
        }
        return null;
    }

    @Override
    protected final boolean isApprovedInterface(Class<?>[] classes)
    {
        // Only FormatterPlugin is approved here; handlers are approved instead through
        // isApprovedSuperClass, by exact class equality.
        boolean valid = false;

        for (Class c2 : classes)
        {
            if (c2.equals(FormatterPlugin.class))
            {
                valid = true;
                break;
            }
        }
        return valid;
    }

    @Override
    protected boolean isApprovedSuperClass(Class<?> superClass)
    {
        if (superClass.equals(FormatResultHandler.class))
        {
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void reset() throws PluginException
    {
        try
        {
            if (plugin != null)
            {
                // The new instance replaces the field before the stored values are re-applied
                // under the FormatterPlugin key.
                plugin = (FormatterPlugin) constructInstance(plugin.getClass());
                Map<String, Object> params = parameterMap.get(FormatterPlugin.class);
                for (String key : params.keySet())
                {
                    setFieldValue(FormatterPlugin.class, key, params.get(key));
                }
            }
            if (handler != null)
            {
                handler = (FormatResultHandler) constructInstance(handler.getClass());
                Map<String, Object> params = parameterMap.get(FormatResultHandler.class);
                if (params != null)
                {
                    for (String key : params.keySet())
                    {
                        setFieldValue(FormatResultHandler.class, key, params.get(key));
                    }
                }
                // The rebuilt handler gets the graph database again and a null output stream, so
                // no output target carries over from before.
                handler.setGraphDatabase(getPluginContext().getGraphDatabase());
                handler.setOutputStream(null);
            }
        }
        catch (Exception e)
        {
            // A PluginException is rethrown as it is; any other exception is wrapped once.
            if (e instanceof PluginException)
            {
                throw (PluginException) e;
            }
            throw new PluginException(e);
        }
    }

    @Override
    protected Object getClassObject(Class<?> requestedClass) throws Exception
    {
        Object obj = null;
        // Keys are the interface classes used in addComponentToBundle; an unknown key or an empty
        // slot both raise the same exception.
        if (requestedClass.equals(FormatResultHandler.class))
            obj = handler;
        else if (requestedClass.equals(FormatterPlugin.class))
            obj = plugin;

        if (obj == null)
        {
            throw new Exception("Cannot find a class object of type " + requestedClass.getSimpleName() + ".");
        }
        return obj;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();

        if (plugin != null)
        {
            builder.append("FormatterPlugin: " + plugin.toString() + " ");
            // Each stored parameter name is followed by the simple name of its field type; lookup
            // failures are swallowed so that the remaining names still print.
            for (String fieldName : getFieldNames(FormatterPlugin.class))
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

        if (handler != null)
        {
            builder.append("Formatter: " + handler.toString() + " ");
            Set<String> fieldNames = getFieldNames(FormatResultHandler.class);
            if (fieldNames != null)
            {
                for (String fieldName : fieldNames)
                {
                    builder.append(fieldName + ": ");
                    try
                    {
                        builder.append(handler.getClass().getField(fieldName).getType().getSimpleName() + " ");
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            builder.append(FileUtils.lineSeparator());
        }
        builder.append("Active: " + isValid());
        return builder.toString();
    }

    @Override
    public void clear()
    {
        // The base state is cleared first, then both slots are emptied, which makes isActive
        // false.
        super.clear();
        handler = null;
        plugin = null;
    }
}
