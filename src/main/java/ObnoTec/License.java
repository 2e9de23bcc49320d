package ObnoTec;

import java.io.InputStream;
import java.net.InetAddress;

/**
 * Where the licence is looked for: a stream given directly, or a folder and a file name. When
 * none is set, the document searches its default places.
 */
public class License {

    private InputStream licenseStream;
    private String licenseFilePath;
    private String licenseFile;

    public InputStream getLicenseStream() {
        return licenseStream;
    }

    public void setLicenseStream(InputStream licenseStream) {
        this.licenseStream = licenseStream;
    }

    public String getLicenseFilePath() {
        return licenseFilePath;
    }

    public void setLicenseFilePath(String licenseFilePath) {
        this.licenseFilePath = licenseFilePath;
    }

    public String getLicenseFile() {
        return licenseFile;
    }

    public void setLicenseFile(String licenseFile) {
        this.licenseFile = licenseFile;
    }

    /**
     * The name of this machine, or "" when it cannot be found.
     */
    public String getMachineName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * The product a product licence is bound to; none is set here.
     */
    public String getProductName() {
        return null;
    }
}
