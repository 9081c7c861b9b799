/* Stand-in for the platform's base class of form plug-ins; no member of it is called. */
package kd.bos.form.plugin;

public abstract class AbstractFormPlugin {
}
