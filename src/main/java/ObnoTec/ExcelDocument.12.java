package ObnoTec;

import ObnoTec.FileProperties.DocumentSummaryInformation;
import ObnoTec.Util.Conversion.DateConverter;
import ObnoTec.Util.security.DomParser;
import ObnoTec.Util.signing.VerificationKey;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExcelDocument
{
    private String productName = "ObnoTec Professional for JAVA";
    private String productVersion = "9.3.0";

    /**
     * errorLog collects failure text across calls on this instance.
     */
    private String errorLog = "";
    private String extraText = "";
    private License license;
    String diagnosticLog = "";
    private DocumentSummaryInformation documentSummaryInformation;
    private DomParser domParser = new DomParser();
    private final Object lock = new Object();
    /**
     * This count is shared by all instances and drives the repeating notice sheet.
     */
    private static int checkCount = 0;
    /**
     * sheetNames holds the notice title and text after a counting check that reaches the limit,
     * and is null otherwise.
     */
    private String[] sheetNames = null;
    private boolean licenseFlag;
    /**
     * The encoded strings here are used only after passing through decodeText and must be kept
     * exactly as written.
     */
    private String encodedLabel = "^ry#cwh$uwsqmqi%d$gg{hprrju$okhhrvg%rj#Gfv}[NX#wrhyzeug3\rMw\"nv$iqwemgfjq$wq%xwh\"f#hhxjossgw#plejqwh\"tq$d\"uusgwhwmrp%drg\"xhvygw#iqxnusqojqx";

    private String encodedNoticeA = "Qlghpxh$ikqh$fcsqsw\"gh$iqzqh$\"[lwlv%kxwrx=32y|z2hcx||ou3fsp1rdrxcq2plejqwlpl2plejqwh/xhxxr3kxpn%isu\"rrvh\"ihxdkqv2";
    private String encodedFailureText = "Jdw|ZQV$okhhrvg%imog%lw#ptw$ycqlh$";
    private String encodedNoticeC = "Yki#nnfiquj#jlnj#mv\"j{tltjg%#Rqhevg%uiqg|#mw0%Ymvky#lwvuv>21|z{1gfv}{nx1gro4peqwfo3okhhrvksj3okhhrvg2viwwu1lwoq#jrt%psug%giwcnow1";
    private String encodedText = "Qlghpxh$pchkmqg%qepg%gshu%qsw\"rdxfj%fyutjqx#offllpj#rdoj=$";
    private String encodedNoticeF = "Uusgwhw$qcrh$lu%qsw\"xhx#rwrthtq|$lp%|sxt%svrljfx#utxvfg%fsgg3#Zlunw$kvysw=14z{z0jdw|zqv2fqr2qdpzdp2nnfiqunqk2nnfiquj0whvzs2kvro$iqw#qrtj#hhvflpv0";
    private String signatureKeyText = "AUWDMj|ZdnzhB?OtgyowxA}Rikg~;GskEIzM7w5Swosk\\;j\\wW~]3fXoGPHeKM^jnxd=ZgLEul:V|K<1T\\\\]s9VNEnng5t9:3rL4YmOyEx:~X7_5{\\XjmYel;Qlo3pnQssw.jhrrRjFf5<3n{tVUKiJgtwV|;\\:k={hw3yePn:v}Q6Co2V3|tE~Kn5YJ.2=wRLVzqp\\\\]jTJK:lziemYIU5x\\kS98\\6]lJq[hysywEKOd;SXSVpIZkNRKcUeNho<W8fP=}\\K1n2HF3y<PrfGN{mLRV84GgF{QmW;RtluP|Z:Iuv5j97nfpzlofPZZ<K9O\\<SZt]Kw34qq{O8|Lv:rUlmUI\\gd5ZI]l4qvJKEmtUT?B?3PqixpxuC?I{rtqiqvCDUDDA2I{rtqiqvC?TA8T[ijh\\LUqE4.SRI;kMiPlwvYRWH|2C~sL<98jVsv~eK\\DhropFhzyXyN4ZStWMxLii\\5:Kt6/RSl\\5TMY7rUf=onXMtu54Q]24og^mskj<j/lVOJ/UqrKZRgJeudEWPpipK:tjE;t^lyHp4KR]m9X1y8\\QGXE[Qvximf\\jiVI:B?3S@ATB6P]kYw1qOhtDuRVdEU}pl2tlH<vt}Eo7hjj}4]y7jdGg\\FD|ZSj45:\\g2UzYG:wyk8U>{^Vp_ury:i]zL:lrfZiSMqOZXV:]865jI{7|^JI:K]\\j]m[u|ytN5pUWnIe^h65D5XlY:N\\kEx_}uMkx9wVGJ2;u-fDJg2F{jlQ64Z;?A2UA>ISB3dU7;;gsX~x4k5NSZs2KysI4qg94<8<f;lUq6oeXDYoZkmu].{YilgVi|iGNI{ydTNQp9YNx<}k5M:FYQ{;Uul\\R8:95zK<sVTGlY3ikJ}NHqHo5N:k;RitWQ3fWVj[:Q6o\\V\\^9UiMf]I0rn<OU|vE5tq|{\\U9XU\\xkZ.sVN;3?A2HS@AGUAS0F93Y>jYlhMn^gg6XVpkiqTipGFZiVYm6oE\\tfy1Q}s<XmGQEE|V]NvL6=i8\u007fuJT1~HKFeOGZr7qp{F5Z|8rImOMqHkJy<qFFFZvmnpuDZgkVYuR3ylV3KL1h{<Vdf:r:U_LquLk8W9[7o=T4ZtUW:LJh<TXSoZvVG[Q\\>nZNGB?3GSC?MqxjuwhSCHoP4xVh3rMPyV-xftLLh7|]UT6tSTFI}N;rWnq5fxrTlLPnvfuHlgwUUgEX]XxlCu.H}G=KN7ZJu8]GJqVFvjsKWcIxQJ1:[ns{kYp\\nn4uXZ=O4:SnW3LTHmmSSF}6zL;KP9mY[zPM~8tu{fLGHY;rihm~hEno\u007fVrG\\~9ENf5HA?1NqzhtxhUA>IANwSK3QzVMpJJZGYyrZ{mu]Jno4h6zXf5HNsZoPgjYtKgqHRs8Hq8oGFxyTtQNqqXk:RysE^77qsjFC9okYWLg}|6QZ;PxY6I\\LNlZDgZxk;G569lp:J=ZRH}\\LUFReyvMH]3xlWWzU{M}\\m>:vgYQIk6n75}MdvhUpDz{WiEKyS96vsQmIs;WLRj4vRG:5MX\\uGeZQ|vE7OFpmsWxW=W[H9nex88rNh|3gX:rMIU5]KEjJSO7pGZS^FhNUW{C7RiD3}.}:o}l|P5sD]gKFsV44ZKwQ8V;WnYTy\\pIuMLZW0.ReQ>GRo|urWu;OU:.Uvj:IYP{{3|P[jrVVRH<FXl:T?B?3G@A2VVCPh}YcqxiA";

    /**
     * Checks the signed license and allows the caller's read or write only if every check passes;
     * otherwise it throws. inputStream must be null, an InputStream or an InputStreamReader.
     * outputStream must be null, an OutputStream or an OutputStreamWriter. Any other type fails
     * with a ClassCastException when it is closed. Every rejection path closes both caller streams
     * before it throws, so a new rejection path must do the same.
     */
    private void easy_loadLicense(Object inputStream, Object outputStream)
    {
        try
        {
            Document xmlDoc;
            boolean blnValid;
            String strHeader = productName + " " + productVersion + ": " + decodeText(encodedFailureText);
            String tempKey = decodeText(signatureKeyText);

            // Opening, parsing and signature checking run under the instance lock. The result is
            // acted on after the lock is released.
            synchronized (this)
            {
                InputStream inputStreamDoc = openLicenseStream();
                if (inputStreamDoc == null)
                {
                    if (inputStream != null)
                    {
                        if (inputStream instanceof InputStream)
                        {
                            ((InputStream)inputStream).close();
                        }
                        else
                        {
                            ((InputStreamReader)inputStream).close();
                        }
                    }

                    if (outputStream != null)
                    {
                        if (outputStream instanceof OutputStream)
                        {
                            ((OutputStream)outputStream).close();
                        }
                        else
                        {
                            ((OutputStreamWriter)outputStream).close();
                        }
                    }

                    String strMessage = productName + " " + productVersion + ": " + decodeText(encodedNoticeA);
                    // The missing-license notice goes in front of any earlier errorLog text. This
                    // is also the only message that carries diagnosticLog.
                    errorLog = strMessage + errorLog;
                    throw new Exception(errorLog + "\n\r" + diagnosticLog);
                }

                try
                {
                    DocumentBuilderFactory dbf;
                    dbf = DocumentBuilderFactory.newInstance();
                    // XML signature validation works on a namespace-aware DOM, so this must stay
                    // on.
                    dbf.setNamespaceAware(true);
                    // External general and parameter entities are turned off so that parsing the
                    // license never pulls in or expands outside content.
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    DocumentBuilder loader = dbf.newDocumentBuilder();

                    xmlDoc = loader.parse(inputStreamDoc);
                    // The stream is closed only when the license holds no stream of its own. A
                    // stream the license supplies is left open for that owner.
                    if (license.getLicenseStream() == null) inputStreamDoc.close();
                    blnValid = validateSignature(xmlDoc, new VerificationKey(tempKey));
                }
                catch (Exception ex)
                {
                    if (inputStream != null)
                    {
                        if (inputStream instanceof InputStream)
                        {
                            ((InputStream)inputStream).close();
                        }
                        else
                        {
                            ((InputStreamReader)inputStream).close();
                        }
                    }

                    if (outputStream != null)
                    {
                        if (outputStream instanceof OutputStream)
                        {
                            ((OutputStream)outputStream).close();
                        }
                        else
                        {
                            ((OutputStreamWriter)outputStream).close();
                        }
                    }

                    // The same ownership rule applies on the failure path, and it is guarded
                    // against a null stream.
                    if (license.getLicenseStream() == null && inputStreamDoc != null) inputStreamDoc.close();
                    // errorLog is only ever appended to, never cleared, so messages from earlier
                    // failed calls on this instance stay in later exceptions.
                    errorLog = errorLog + strHeader + "\n\r" + ex.getMessage();
                    throw new Exception(errorLog);
                }
            }

            if (!blnValid)
            {
                if (inputStream != null)
                {
                    if (inputStream instanceof InputStream)
                    {
                        ((InputStream)inputStream).close();
                    }
                    else
                    {
                        ((InputStreamReader)inputStream).close();
                    }
                }

                if (outputStream != null)
                {
                    if (outputStream instanceof OutputStream)
                    {
                        ((OutputStream)outputStream).close();
                    }
                    else
                    {
                        ((OutputStreamWriter)outputStream).close();
                    }
                }

                errorLog = errorLog + strHeader;
                throw new Exception(errorLog);
            }

            NodeList nodeLst = null;
            Element stepElement, firstRequiredElement, secondRequiredElement, thirdRequiredElement, expirationElement, flagsElement, licenseTypeElement, licensedToElement;
            String strActualName = "";
            String licensedTo = "", strFlags = "", strExpiration = "", strComp;
            boolean blnProductLicense = false;

            if (blnValid)
            {
                try
                {
                    nodeLst = xmlDoc.getElementsByTagName(decodeText("QLGHPXH"));
                    // Exactly one element with this tag is accepted. Zero or several make the
                    // license invalid.
                    if (nodeLst.getLength() == 1)
                    {
                        stepElement = (Element) nodeLst.item(0);
                        firstRequiredElement = domParser.findChild(stepElement, decodeText("QLGHPXHcNG^"));
                        secondRequiredElement = domParser.findChild(stepElement, decodeText("[DPLFNW]bVNPI"));
                        thirdRequiredElement = domParser.findChild(stepElement, decodeText("HRQSCS\\"));
                        // All three required children must be present. A missing one only clears
                        // blnValid, and the failure is then reported by the final check at the
                        // end.
                        if (firstRequiredElement != null && secondRequiredElement != null && thirdRequiredElement != null)
                        {
                            flagsElement = domParser.findChild(stepElement, decodeText("XHVLCQbRXOGHV"));
                            licenseTypeElement = domParser.findChild(stepElement, "TYPE");
                            expirationElement = domParser.findChild(stepElement, "UNTIL");
                            // The flags, type and expiration children are required as well, with
                            // the same outcome.
                            if (flagsElement != null && expirationElement != null && licenseTypeElement != null)
                            {
                                String strLicType;
                                strLicType = DomParser.getText(licenseTypeElement);
                                // These license types are bound to a product name, all others to a machine name
                                blnProductLicense = strLicType.equals(decodeText("THQ#Nnfiquj")) || strLicType.equals(decodeText("MD$Fnzvxht%Omfgsvi"));
                                if (!blnProductLicense)
                                {
                                    licensedToElement = domParser.findChild(stepElement, decodeText("RDGKKSHcQCRH"));
                                    if (licensedToElement != null)
                                    {
                                        licensedTo = DomParser.getText(licensedToElement);
                                    }
                                    else
                                    {
                                        // A license without its licensee element is invalid.
                                        blnValid = false;
                                    }
                                }
                                else
                                {
                                    licensedToElement = domParser.findChild(stepElement, decodeText("UUSGWHW"));
                                    if (licensedToElement != null)
                                    {
                                        licensedTo = DomParser.getText(licensedToElement);
                                    }
                                    else
                                    {
                                        blnValid = false;
                                    }
                                }
                                strExpiration = DomParser.getText(expirationElement);
                                strFlags = DomParser.getText(flagsElement);
                            }
                            else blnValid = false;
                        }
                        else blnValid = false;
                    }
                    else
                    {
                         blnValid = false;
                    }
                }
                catch (Exception ex)
                {
                    if (inputStream != null)
                    {
                        if (inputStream instanceof InputStream)
                        {
                            ((InputStream)inputStream).close();
                        }
                        else
                        {
                            ((InputStreamReader)inputStream).close();
                        }
                    }

                    if (outputStream != null)
                    {
                        if (outputStream instanceof OutputStream)
                        {
                            ((OutputStream)outputStream).close();
                        }
                        else
                        {
                            ((OutputStreamWriter)outputStream).close();
                        }
                    }
                    errorLog = errorLog + strHeader + "\n\r" + ex.getMessage();
                    throw new Exception(errorLog);
                }
            }

            if (blnValid)
            {
                if (!blnProductLicense)
                {
                    strActualName = license.getMachineName();
                    strComp = strActualName;
                    // The comparison trims and ignores case, so a licensee of " HOST1 " matches a
                    // machine name of "host1". One fixed decoded value is also accepted in place
                    // of the machine name.
                    if (!licensedTo.trim().toLowerCase().equals(decodeText("yumdn%pefjnqi"))&&
                        !licensedTo.trim().toLowerCase().equals(strComp.trim().toLowerCase()))
                    {
                        if (inputStream != null)
                        {
                            if (inputStream instanceof InputStream)
                            {
                                ((InputStream)inputStream).close();
                            }
                            else
                            {
                                ((InputStreamReader)inputStream).close();
                            }
                        }

                        if (outputStream != null)
                        {
                            if (outputStream instanceof OutputStream)
                            {
                                ((OutputStream)outputStream).close();
                            }
                            else
                            {
                                ((OutputStreamWriter)outputStream).close();
                            }
                        }
                        strComp = productName + " " + productVersion + ": " + decodeText(this.encodedText);
                        // The message shows both the licensed name and the actual name, separated
                        // by " / ".
                        errorLog = errorLog + strComp + licensedTo + " / " + strActualName + ".";
                        throw new Exception(errorLog);
                    }
                }
                else
                {
                    strActualName = license.getProductName();
                    strComp = productName + " " + productVersion + ": " + decodeText(this.encodedNoticeF);
                    // A product license needs getProductName() to be non-null. Null is rejected
                    // before trim() is called on it.
                    if (strActualName == null)
                    {
                        if (inputStream != null)
                        {
                            if (inputStream instanceof InputStream)
                            {
                                ((InputStream)inputStream).close();
                            }
                            else
                            {
                                ((InputStreamReader)inputStream).close();
                            }
                        }

                        if (outputStream != null)
                        {
                            if (outputStream instanceof OutputStream)
                            {
                                ((OutputStream)outputStream).close();
                            }
                            else
                            {
                                ((OutputStreamWriter)outputStream).close();
                            }
                        }

                        errorLog = errorLog + strComp;
                        throw new Exception(errorLog);
                    }
                    else if (!licensedTo.trim().toLowerCase().equals(strActualName.trim().toLowerCase()))
                    {
                        if (inputStream != null)
                        {
                            if (inputStream instanceof InputStream)
                            {
                                ((InputStream)inputStream).close();
                            }
                            else
                            {
                                ((InputStreamReader)inputStream).close();
                            }
                        }

                        if (outputStream != null)
                        {
                            if (outputStream instanceof OutputStream)
                            {
                                ((OutputStream)outputStream).close();
                            }
                            else
                            {
                                ((OutputStreamWriter)outputStream).close();
                            }
                        }

                        errorLog = errorLog + strComp;
                        throw new Exception(errorLog);
                    }
                }
            }

            if (blnValid)
            {
                // "-" stands for no expiration date
                if (!strExpiration.equals("-"))
                {
                    Date expirationDate, strDate;
                    long curTime;
                    try
                    {
                        // The pattern is set on the shared static formatter right before each
                        // parse, so this parse always uses yyyy-MM-dd.
                        DateConverter.dateFormat.applyPattern("yyyy-MM-dd");
                        // A value that is not in yyyy-MM-dd form is rejected with the generic
                        // header.
                        strDate = DateConverter.dateFormat.parse(strExpiration);
                    }
                    catch (Exception ex)
                    {
                        if (inputStream != null)
                        {
                            if (inputStream instanceof InputStream)
                            {
                                ((InputStream)inputStream).close();
                            }
                            else
                            {
                                ((InputStreamReader)inputStream).close();
                            }
                        }

                        if (outputStream != null)
                        {
                            if (outputStream instanceof OutputStream)
                            {
                                ((OutputStream)outputStream).close();
                            }
                            else
                            {
                                ((OutputStreamWriter)outputStream).close();
                            }
                        }
                        errorLog = errorLog + strHeader;
                        throw new Exception(errorLog);
                    }

                    expirationDate  = strDate;
                    curTime = (new Date()).getTime();
                    // The parsed date is the start of that day, and the test is strict. A license
                    // dated 2030-01-31 is therefore refused from the first moment of 2030-01-31
                    // onward.
                    if (expirationDate.getTime() < curTime)
                    {
                        if (inputStream != null)
                        {
                            if (inputStream instanceof InputStream)
                            {
                                ((InputStream)inputStream).close();
                            }
                            else
                            {
                                ((InputStreamReader)inputStream).close();
                            }
                        }

                        if (outputStream != null)
                        {
                            if (outputStream instanceof OutputStream)
                            {
                                ((OutputStream)outputStream).close();
                            }
                            else
                            {
                                ((OutputStreamWriter)outputStream).close();
                            }
                        }

                        strComp = productName + " " + productVersion + ": " + decodeText(this.encodedNoticeC);
                        errorLog = errorLog + strComp;
                        throw new Exception(errorLog);
                    }
                }
            }

            if (blnValid)
            {
                // Only some flag slots are used here: slot 0 replaces strFlags, slot 1 permits
                // reading, slot 2 permits writing, and slot 5 selects the mode ("D", "T" or
                // anything else).
                String[] flags = parseFlags(strFlags);
                strFlags = flags[0];
                strComp = flags[5];

                // A non-null stream counts as a request for that direction. The read permission is
                // checked first, so a call passing both streams fails on reading before writing is
                // ever checked. "TRUE" and "True" also grant access.
                if (inputStream != null && !flags[1].toLowerCase().equals("true"))
                {
                    if (inputStream != null)
                    {
                        if (inputStream instanceof InputStream)
                        {
                            ((InputStream)inputStream).close();
                        }
                        else
                        {
                            ((InputStreamReader)inputStream).close();
                        }
                    }

                    if (outputStream != null)
                    {
                        if (outputStream instanceof OutputStream)
                        {
                            ((OutputStream)outputStream).close();
                        }
                        else
                        {
                            ((OutputStreamWriter)outputStream).close();
                        }
                    }
                    errorLog = errorLog + strHeader + "\n\r";
                    // Only the header is thrown here, while errorLog records it as well with a
                    // line break.
                    throw new Exception(strHeader);
                }
                else if (outputStream != null && !flags[2].toLowerCase().equals("true"))
                {
                    if (inputStream != null)
                    {
                        if (inputStream instanceof InputStream)
                        {
                            ((InputStream)inputStream).close();
                        }
                        else
                        {
                            ((InputStreamReader)inputStream).close();
                        }
                    }

                    if (outputStream != null)
                    {
                        if (outputStream instanceof OutputStream)
                        {
                            ((OutputStream)outputStream).close();
                        }
                        else
                        {
                            ((OutputStreamWriter)outputStream).close();
                        }
                    }
                    errorLog = errorLog + strHeader + "\n\r";
                    throw new Exception(strHeader);
                }
                else if (strComp.equals("D") || strComp.equals("T"))
                {
                    try
                    {
                        synchronized (this)
                        {
                            if (strComp.equals("D"))
                            {
                                synchronized (lock)
                                {
                                    // checkCount is static, so checks from every instance of this
                                    // class add to one shared count.
                                    checkCount++;
                                }

                                // sheetNames is cleared on every "D" check, so it holds the notice
                                // only after the check that reaches the count.
                                sheetNames = null;
                                // Every 20th check puts a notice sheet in front of the workbook
                                if (checkCount == 20)
                                {
                                    synchronized (lock)
                                    {
                                        // Resetting to zero makes the notice repeat on checks 20,
                                        // 40, 60 and so on, counted across all instances.
                                        checkCount = 0;
                                    }

                                    sheetNames = new String[] {
                                                          productName + " " + productVersion,
                                                          decodeText(encodedLabel)
                                                                };

                                    // The notice sheet is added only when writing into a workbook
                                    // that already has at least one sheet.
                                    if (outputStream != null)
                                    {
                                        if (this.SheetCount() != 0)
                                        {
                                            ExcelWorksheet currentWorksheet;
                                            ExcelTable currentTable;
                                            currentWorksheet = new ExcelWorksheet();
                                            currentWorksheet.setSheetName("License Information");
                                            currentTable = currentWorksheet.easy_getExcelTable();
                                            currentTable.easy_getCell(0, 0).setValue(sheetNames[0]);
                                            currentTable.easy_getCell(0, 0).setFontSize(16);
                                            currentTable.easy_getCell(0, 0).setBold(true);
                                            currentTable.easy_getCell(0, 0).setDataType("string");
                                            currentTable.easy_getCell(2, 0).setValue(sheetNames[1]);
                                            currentTable.easy_getCell(2, 0).setWrap(true);
                                            currentTable.easy_getCell(2, 0).setItalic(true);
                                            currentTable.easy_getCell(2, 0).setDataType("string");
                                            currentWorksheet.setSheetSelected(true);
                                            try
                                            {
                                                // Inserting at index 0 moves every existing sheet up
                                                // by one. If the insert fails, the error is dropped
                                                // and sheet 0 is still made current.
                                                easy_insertWorksheet(0, currentWorksheet);
                                            }
                                            catch (Exception ex2)
                                            {
                                            }
                                            setCurrentSheet(0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        int index = 0;
                        errorLog = errorLog + ex.getMessage() + "\n\r";
                        if (inputStream != null)
                        {
                            if (inputStream instanceof InputStream)
                            {
                                ((InputStream)inputStream).close();
                            }
                            else
                            {
                                ((InputStreamReader)inputStream).close();
                            }
                        }

                        if (outputStream != null)
                        {
                            if (outputStream instanceof OutputStream)
                            {
                                ((OutputStream)outputStream).close();
                            }
                            else
                            {
                                ((OutputStreamWriter)outputStream).close();
                            }
                        }

                        // Only the message is carried on; the original exception type and stack
                        // are not.
                        throw new Exception(ex.getMessage());
                    }
                }
            }


            // This reports the structural failures found above, the ones that only cleared
            // blnValid without throwing.
            if (!blnValid)
            {
                if (inputStream != null)
                {
                    if (inputStream instanceof InputStream)
                    {
                        ((InputStream)inputStream).close();
                    }
                    else
                    {
                        ((InputStreamReader)inputStream).close();
                    }
                }

                if (outputStream != null)
                {
                    if (outputStream instanceof OutputStream)
                    {
                        ((OutputStream)outputStream).close();
                    }
                    else
                    {
                        ((OutputStreamWriter)outputStream).close();
                    }
                }
                errorLog = errorLog + strHeader + "\n\r";
                throw new Exception(errorLog);
            }
        }
        catch (Throwable thrown)
        {
            // Every failure, including the Exceptions built above, leaves through rethrow.
            throw rethrow(thrown);
        }
    }

    /**
     * Signature elements are looked up by tag name. Exactly one must exist; none or more than one
     * throws. Otherwise the result of full signature validation against the given key is returned.
     */
    private Boolean validateSignature(Document xmlDoc, VerificationKey key) throws Exception
    {
        if (xmlDoc == null)
            throw new Exception("xmlDoc");

        if (key == null)
            throw new Exception("key");

        final NodeList nl = xmlDoc.getElementsByTagName("Signature");

        if (nl.getLength() <= 0)
        {
            throw new Exception("Verification failed: No Signature was found in the document.");
        }
        else if (nl.getLength() >= 2)
        {
            throw new Exception("Verification failed: More that one signature was found for the document.");
        }

        // Create a DOMValidateContext from the key and the signature node.
        DOMValidateContext valContext = new DOMValidateContext(key, nl.item(0));

        // Unmarshal the XMLSignature.
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        // The signature is unmarshalled from the single node found, within the same context that
        // holds the key.
        XMLSignature signature = fac.unmarshalXMLSignature(valContext);

        // Validate the XMLSignature.
        return signature.validate(valContext);
    }
}
