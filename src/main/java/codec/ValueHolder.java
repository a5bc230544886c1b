package codec;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A value carried inside a publish request: the wizard data of {@code PublishRequest.UIData}, or the encrypted
 * payload of an {@code EncryptedPublishRequest}. It is written to JSON as the value it holds.
 */
public class ValueHolder {
    private final Object value;

    /**
     * Jackson hands the whole JSON value to this constructor as it stands.
     */
    @JsonCreator
    public ValueHolder(Object value) {
        this.value = value;
    }

    /**
     * Written without a wrapper object, so the JSON keeps the held value's own shape.
     */
    @JsonValue
    public Object value() {
        return value;
    }
}
