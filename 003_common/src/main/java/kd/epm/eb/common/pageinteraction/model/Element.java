package kd.epm.eb.common.pageinteraction.model;

import java.io.Serializable;

import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;

/**
 * An element added to a page at run time: its caption (name) and key (sign), and where it goes,
 * either into an entry (as a column) or into an area (a container of the page). An element builds
 * its metadata for the front end (addToFront), registers its property on the page's entity and
 * binds its control (bindCtrlMapping), and makes its runtime control (getControl).
 */
public abstract class Element implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Field style every element starts from before its own style is applied. */
    public static final int DEFAULT_FIELD_STYLE = 0;

    private String name;
    private String sign;
    private Entry entry;
    /**
     * When both entry and area are set, getContainer uses the entry.
     */
    private Area area;
    /** Runtime elements hold page values only, so their properties are not saved by default. */
    private boolean dbIgnore = true;
    /** Metadata of the page's entity that runtime fields are registered with. */
    protected transient EntityMetadata entityMeta;

    public String getName() {
        return name;
    }

    /**
     * These setters are final, so subclasses cannot change how the name and sign are stored.
     */
    public final void setName(String name) {
        this.name = name;
    }

    public String getSign() {
        return sign;
    }

    public final void setSign(String sign) {
        this.sign = sign;
    }

    /** The entry the element is a column of; null when it goes into an area. */
    public Entry getEntry() {
        return entry;
    }

    public void setEntry(Entry entry) {
        this.entry = entry;
    }

    public Area getArea() {
        return area;
    }

    public void setArea(Area area) {
        this.area = area;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    /**
     * entityMeta is transient, so it is null after deserialization until setEntityMeta is called
     * again.
     */
    public EntityMetadata getEntityMeta() {
        return entityMeta;
    }

    public void setEntityMeta(EntityMetadata entityMeta) {
        this.entityMeta = entityMeta;
    }

    /** Adds the element's control description to its entry or area. */
    public abstract void addToFront();

    /** Registers the element's property on the page's entity and binds its control. */
    public abstract void bindCtrlMapping(IFormView view);

    /** The element's runtime control on the page. */
    public abstract Control getControl(IFormView view);

    /** Applies the style every element starts from; the element's own style is set after it. */
    protected void setDefaultStyle(ControlAp<?> ap) {
        // Only field controls have a field style. Other controls are left unchanged.
        if (ap instanceof FieldAp) {
            ((FieldAp) ap).setFieldStyle(DEFAULT_FIELD_STYLE);
        }
    }

    /** The control that holds the element on the page: its entry grid, or its area's container. */
    protected Container getContainer(IFormView view) {
        // The entry's sign takes precedence over the area's container key. An entry with sign "E"
        // looks up the control keyed "E".
        String key = entry != null ? entry.getSign() : (area != null && area.getContainerap() != null ? area.getContainerap().getKey() : null);
        // An element placed in neither an entry nor an area has no container.
        if (key == null) {
            return null;
        }
        Control control = view.getControl(key);
        // A control that is not a Container yields null rather than a cast error.
        return control instanceof Container ? (Container) control : null;
    }

    /**
     * An entry of the page that elements are added to as columns: its key and its layout.
     */
    public static class Entry implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Entry is immutable once built.
         */
        private final String sign;
        private final EntryAp entryAp;

        public Entry(String sign, EntryAp entryAp) {
            this.sign = sign;
            this.entryAp = entryAp;
        }

        public String getSign() {
            return sign;
        }

        public EntryAp getEntryAp() {
            return entryAp;
        }
    }

    /**
     * An area of the page that elements are added to: its container's layout.
     */
    public static class Area implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Area is immutable once built. The container layout may be null, in which case
         * getContainer returns null.
         */
        private final ContainerAp<?> containerap;

        public Area(ContainerAp<?> containerap) {
            this.containerap = containerap;
        }

        public ContainerAp<?> getContainerap() {
            return containerap;
        }
    }
}
