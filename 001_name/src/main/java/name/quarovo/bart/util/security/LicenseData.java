/*
 * Holds a license's type, holder name and expiry date, and rebuilds such an object from
 * Java-serialized bytes. While decoding, only the LicenseData and Date classes may be resolved.
 * Read errors and streams naming any other class yield null. The type is stored as its enum name
 * and turned back into a LicenseType on each getLicenseType call.
 */
package name.quarovo.bart.util.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Date;

public class LicenseData implements Serializable {
    private String licenseType;
    private String entityName;
    private Date validTill;


    public static LicenseData decodeLicense(byte[] license) {
        if (license == null) return null;

        try {
            // wrap with/unwrap from a ByteArrayInputStream
            ByteArrayInputStream bais = new ByteArrayInputStream(license);
            ObjectInputStream ois = new ObjectInputStream(bais) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    // Every class descriptor in the stream is checked here before it loads. A new
                    // field whose type needs its own descriptor, such as an enum, would have to be
                    // added to this list.
                    if (!name.equals(LicenseData.class.getName()) && !name.equals(Date.class.getName())) {
                        throw new InvalidClassException(name, "Unexpected class in license data");
                    }
                    return super.resolveClass(desc);
                }
            };
            // A stream whose top object is a Date passes the filter but fails this cast with a
            // ClassCastException, which the catches below do not handle.
            LicenseData licenseData = (LicenseData) ois.readObject();

            return licenseData;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void main(String[] args) {
        new LicenseData();
    }

    @Override
    public String toString() {
        return "Licencja typu " + licenseType + " dla " + getEntityName() + " ważna do " + validTill;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public LicenseType getLicenseType() {
        // valueOf throws if the stored name matches no constant, and also when no type has been
        // set and the name is null.
        return LicenseType.valueOf(licenseType);
    }

    public void setLicenseType(LicenseType licenseType) {
        this.licenseType = licenseType.name();
    }

    public Date getValidTill() {
        return validTill;
    }

    public void setValidTill(Date validTill) {
        this.validTill = validTill;
    }
}
