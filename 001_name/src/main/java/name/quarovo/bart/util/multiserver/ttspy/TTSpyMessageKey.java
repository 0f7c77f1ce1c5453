/*
 * Composite key of entity class and entity id that identifies which device or program a spy
 * message is about. It is used both as a HashMap key and for sorting.
 */
package name.quarovo.bart.util.multiserver.ttspy;

import java.io.Serializable;

public class TTSpyMessageKey implements Serializable, Comparable<TTSpyMessageKey>
{
    private final String entityClass;
    private final String entityId;
    
    public TTSpyMessageKey(String entityClass, String entityId) 
    {
        super();
        this.entityClass = entityClass;
        this.entityId = entityId;
    }
    public String getEntityClass() 
    {
        return entityClass;
    }
    public String getEntityId() 
    {
        return entityId;
    }
    
    @Override
    public boolean equals(Object obj) 
    {
        if (obj instanceof TTSpyMessageKey) {
            TTSpyMessageKey o = (TTSpyMessageKey)obj;
            return entityClass.equals(o.entityClass) && entityId.equals(o.entityId);
        }
        else return obj == this;
    }
    
    /**
     * Equal keys give equal products, which keeps hashCode consistent with equals. Null fields
     * throw here and in equals.
     */
    @Override
    public int hashCode() 
    {
        return entityClass.hashCode() * entityId.hashCode();
    }
    
    @Override
    public String toString() 
    {
        return entityClass + "/" + entityId;
    }
    
    /**
     * Sorts by entityClass first, then entityId. For example, "A/9" precedes "B/1", and "A/1"
     * precedes "A/9".
     */
    public int compareTo(TTSpyMessageKey o)
    {
        if (entityClass.equals(o.entityClass))
            return entityId.compareTo(o.entityId);
        
        return entityClass.compareTo(o.entityClass);
    }
}
