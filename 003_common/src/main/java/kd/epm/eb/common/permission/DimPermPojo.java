package kd.epm.eb.common.permission;

import java.io.Serializable;

/**
 * @Description Dimension permission object.
 */
public class DimPermPojo implements Serializable {
    /**
     * Serial version uid.
     */
    private static final long serialVersionUID = -1130719135170211687L;

    /**
     * Weather is member.
     */
    private boolean isMember;

    /**
     * Number.
     */
    private String number;

    /**
     * Read.
     */
    private Boolean read;

    /**
     * Write.
     */
    private Boolean write;

    /**
     * Give.
     */
    private Boolean give;

    /**
     * Include.
     */
    private Boolean include;

    /**
     * Manager.
     */
    private Boolean manager;
    
    /**
     * Set only by the eight-argument constructor, the builder or setViewNumber; the seven-argument
     * constructor leaves it null.
     */
    private String	viewNumber;

    /**
     * No-argument constructor for serialization and bean-style population; all Boolean flags start
     * null, not false.
     */
    public DimPermPojo() {

    }

    /**
     * Constructor.
     *
     * @param isMember Boolean
     * @param number   String
     * @param read     Boolean
     * @param write    Boolean
     * @param give     Boolean
     * @param include  Boolean
     * @param manager  Boolean
     */
    public DimPermPojo(final boolean isMember, final String number, final Boolean read, final Boolean write,
                       final Boolean give, final Boolean include, final Boolean manager) {
        // The permission flags are Boolean objects, so null is kept distinct from false.
        this.isMember = isMember;
        this.number = number;
        this.read = read;
        this.write = write;
        this.give = give;
        this.include = include;
        this.manager = manager;
    }

    /**
     * Constructor.
     *
     * @param isMember   Boolean
     * @param number     String
     * @param read       Boolean
     * @param write      Boolean
     * @param give       Boolean
     * @param include    Boolean
     * @param manager    Boolean
     * @param viewNumber String
     */
    public DimPermPojo(final boolean isMember, final String number, final Boolean read, final Boolean write,
                       final Boolean give, final Boolean include, final Boolean manager,String viewNumber) {
        this.isMember = isMember;
        this.number = number;
        this.read = read;
        this.write = write;
        this.give = give;
        this.include = include;
        this.manager = manager;
        this.viewNumber = viewNumber;
    }
    /**
     * Copies every builder field, including viewNumber, which the seven-argument constructor
     * omits.
     */
    private DimPermPojo(Builder builder) {
    	this.isMember = builder.isMember;
    	this.number = builder.number;
    	this.read = builder.read;
    	this.write = builder.write;
    	this.give = builder.give;
    	this.include = builder.include;
    	this.manager = builder.manager;
		this.viewNumber = builder.viewNumber;
    }
    
    /**
     * May be null when the object was built without a view number.
     */
    public String getViewNumber() {
		return viewNumber;
	}

	public void setViewNumber(String viewNumber) {
		this.viewNumber = viewNumber;
	}

    /**
     * Get weather is member.
     *
     * @return Boolean
     */
    public boolean isMember() {
        return this.isMember;
    }

    /**
     * Set weather is member.
     *
     * @param isMember Boolean
     */
    public void setMember(final boolean isMember) {
        this.isMember = isMember;
    }

    /**
     * Same effect as setMember; both names set the same field.
     */
    public void setIsMember(final boolean isMember) {
        this.isMember = isMember;
    }

    /**
     * Get number.
     *
     * @return String
     */
    public String getNumber() {
        return this.number;
    }

    /**
     * Set number.
     *
     * @param number String
     */
    public void setNumber(final String number) {
        this.number = number;
    }

    /**
     * Get read permission.
     *
     * @return Boolean
     */
    public Boolean getRead() {
        return this.read;
    }

    /**
     * Set read permission.
     *
     * @param read Boolean
     */
    public void setRead(final Boolean read) {
        this.read = read;
    }

    /**
     * Get write permission.
     *
     * @return Boolean
     */
    public Boolean getWrite() {
        return this.write;
    }

    /**
     * Set write permission.
     *
     * @param write Boolean
     */
    public void setWrite(final Boolean write) {
        this.write = write;
    }

    /**
     * Get give permission.
     *
     * @return Boolean
     */
    public Boolean getGive() {
        return this.give;
    }

    /**
     * Set give permission.
     *
     * @param give Boolean
     */
    public void setGive(final Boolean give) {
        this.give = give;
    }

    /**
     * Get include permission.
     *
     * @return Boolean
     */
    public Boolean getInclude() {
        return this.include;
    }

    /**
     * Set include permission.
     *
     * @param include Boolean
     */
    public void setInclude(final Boolean include) {
        this.include = include;
    }

    /**
     * Get manager permission.
     *
     * @return Boolean
     */
    public Boolean getManager() {
        return this.manager;
    }

    /**
     * Set manager permission.
     *
     * @param manager Boolean
     */
    public void setManager(final Boolean manager) {
        this.manager = manager;
    }
    
    /**
     * Builder object.
     */
    public static final class Builder{
    	/**
    	 * Defaults to false when setIsMember is never called.
    	 */
    	private boolean isMember;
        private String number;
        /**
         * Flags left unset stay null in the built object.
         */
        private Boolean read;
        private Boolean write;
        private Boolean give;
        private Boolean include;
        private Boolean manager;
        private String viewNumber;
        
		/**
		 * Private so instances come only from newBuilder().
		 */
		private Builder() {
		}
		
		public static Builder newBuilder() {
			return new Builder();
		}
		
        /**
         * Returns this so setters can be chained before build().
         */
        public Builder setIsMember(final boolean isMember) {
            this.isMember = isMember;
            return this;
        }

        public Builder setNumber(final String number) {
            this.number = number;
            return this;
        }

        public Builder setRead(final Boolean read) {
            this.read = read;
            return this;
        }

        public Builder setWrite(final Boolean write) {
            this.write = write;
            return this;
        }

        public Builder setGive(final Boolean give) {
            this.give = give;
            return this;
        }

        public Builder setInclude(final Boolean include) {
            this.include = include;
            return this;
        }

        public Builder setManager(final Boolean manager) {
            this.manager = manager;
            return this;
        }
        
        public Builder setViewNumber(String viewNumber) {
			this.viewNumber = viewNumber;
			return this;
		}
        
        /**
         * Each call creates a new object from the builder's current values, so one builder can
         * produce several.
         */
        public DimPermPojo build() {
            return new DimPermPojo(this);
        }
    }
}
