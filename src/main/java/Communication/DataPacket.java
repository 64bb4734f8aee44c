/*
 * Immutable and serializable, so the formatter can write a packet whole. Equality uses deepEquals
 * and hashing uses deepHashCode over the same name and data, so equal packets hash alike even when
 * the data is an array.
 */
package Communication;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * A command name and its data. Two packets are equal when both are, arrays compared by content.
 */
public class DataPacket implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String __CommandName;
    private final Serializable __Data;

    public DataPacket(String commandName, Serializable data)
    {
        __CommandName = commandName;
        __Data = data;
    }

    public String CommandName()
    {
        return __CommandName;
    }

    public Serializable Data()
    {
        return __Data;
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof DataPacket))
        {
            return false;
        }

        DataPacket packet = (DataPacket)other;
        // For example, two packets named Hello holding separate arrays {1, 2} are equal, and null
        // data equals only null data.
        return Objects.equals(__CommandName, packet.__CommandName) && Objects.deepEquals(__Data, packet.__Data);
    }

    @Override
    public int hashCode()
    {
        return Arrays.deepHashCode(new Object[] { __CommandName, __Data });
    }
}
