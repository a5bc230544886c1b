package serial;

import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A value that writes itself to, and reads itself from, a binary stream.
 */
public interface BinarySerializable {

    /**
     * Neither method declares IOException, so implementations must handle stream errors
     * themselves.
     */
    void writeExternal(ObjectOutput out);

    void readExternal(ObjectInput in);
}
