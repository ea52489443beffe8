package kd.epm.eb.business.userremember.entity;

/**
 * A choice a user made on a page that is kept for the next time; its value as text.
 */
public class UserRememberEntity {

    /**
     * The kept text, held as given; the constructor does not check it.
     */
    private final String value;

    public UserRememberEntity(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
