/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

/** The base of a list plug-in. */
public abstract class AbstractListPlugin extends AbstractFormPlugin {
}
