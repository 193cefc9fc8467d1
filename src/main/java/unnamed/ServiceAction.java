/*
 * Performs one server round trip for a document element. execute calls a setup method chosen by
 * mode, which fills the request URL, headers and body and sets resultType, actionType, resultId
 * and persist. It then downloads, going through the resource cache for cached HTTP requests, and
 * handleResponse stores a protocol-0 reply in the record store or parses any other reply as an
 * error document. On a server error, an "errortargets" attribute on the canvas's previous node
 * lets showAction schedule the navigation that matches the error type.
 */
package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

/**
 * Runs one service request, chosen by mode: 0 manifest, 1 resource, 2 HTTP, 3 SOAP, 5 store an
 * inline body locally, 7 module. Modes 0 and 7 use the tid constructor with no record index.
 */
public final class ServiceAction extends Action {
  private int mode = 0;
  private int recordIndex = -1;
  private Document document = null;
  private String actionType = null;
  private String resultType = null;
  private String resultId = null;
  private boolean persist = false;
  private HttpRequest request = null;
  private String tid = null;
  /**
   * When true, a download that returns null throws IOException, and the outer catch sets status 6
   * instead of 5.
   */
  private boolean failOnError = false;


  public ServiceAction(int mode, int recordIndex, Document document,
      boolean failOnError) {
    this.mode = mode;
    this.recordIndex = recordIndex;
    this.document = document;
    // Overrides the 750 default from Action.
    timeout = 0;
    this.failOnError = failOnError;
  }


  /**
   * request is null until execute has run; afterwards this also cancels the in-flight request.
   */
  public final void cancel() {
    super.cancel();
    if (request != null) {
      request.cancel();
    }
  }


  public ServiceAction(int mode, String tid, boolean failOnError) {
    this.mode = mode;
    this.tid = tid;
    timeout = 0;
    this.failOnError = failOnError;
  }


  public final void execute() throws Exception {
    int useCache = 0;
    String showCancel = null;

    if (recordIndex != -1) {
      // A record with no value ends execute without touching the status, except in mode 7.
      if (!document.hasValue(recordIndex) && mode != 7) {
                return;
                }
      // Only the exact value "false" hides the cancel option.
      if ((showCancel
          = document.getAttribute(recordIndex, "showcancel")) != null && showCancel.equals("false")) {
                this.showCancel = false;
                }
    }

    setStatus(1, "Downloading");
    // A fresh request per run, so cancel reaches the current one.
    request = new HttpRequest();
    switch (mode) {
    case 0:
      loadManifest();
      break;
    case 1:
      initResource();
      break;
    case 2:
      initHttp();
      break;
    case 3:
      initSoap();
      break;
    // Mode 5 stores locally and never downloads; storeResult sets its own error status.
    case 5:
      storeResult();
      return;
    case 7:
      initModule(tid);
      break;
    }

    // Modes 2 and 7 do not set resultId themselves, so it falls back to the record's "resultid"
    // attribute. With recordIndex -1 this lookup goes to a null document.
    if (resultId == null) {
      resultId = document.getAttribute(recordIndex, "resultid");
    }
    request.addHeader("rt", resultType);
    request.addHeader("at", actionType);
    request.addHeader("uid", MIDPMoblet.getInstance().getUserId());
    // Record attributes become extra headers, and only cache="true" enables caching.
    if (recordIndex != -1) {
      String cacheAttr;
      if ((cacheAttr = document.getAttribute(recordIndex, "cache")) != null
          && cacheAttr.equals("true")) {
                useCache = 1;
                }
      String idAttr;
      if ((idAttr = document.getAttribute(recordIndex, "id")) != null) {
            request.addHeader("svcID", idAttr);
            }
      String filterAttr;
      if ((filterAttr = document.getAttribute(recordIndex, "filter")) != null) {
            request.addHeader("filter", filterAttr);
            }
      String xslAttr;
      if ((xslAttr = document.getAttribute(recordIndex, "xsl")) != null) {
            request.addHeader("xsl", xslAttr);
            }
    }

    try {
      byte[][] results = null;
      int refNull = 0;
      // refNull is set only in mode 2 when initHttp left referer null, as it does for hostname
      // "ALI::"; that case returns before downloading and sets no final status.
      if (request.referer == null) {
        if (mode == 2) {
          refNull = 1;
        }
      }

      // Only HTTP requests marked cache="true" with a real referer go through the resource cache.
      // Everything else downloads directly.
      if (mode == 2 && useCache == 1 && refNull == 0) {
        if (request.referer != null) {
          ResourceCache cache;
          if ((cache
              = MIDPMoblet.getInstance().getResourceCache()).isCached(request)) {
            results = cache.fetch(request);
          } else {
            try {
              results
                  = request.download(mode != 1);
            } catch (Throwable e) {
              setStatus(5,
                  e.getClass().getName() + ":"
                      + e.getMessage());
              return;
            }
            if (results == null) {
              if (cancelled) {
                setStatus(4, null);
                return;
              }
              if (failOnError) {
                throw new IOException("Download failed");
              }
              setStatus(5, "Download failed");
              return;
            }
            setStatus(1, "Caching");
            // Only protocol-0 replies are cached, matching the success path in handleResponse.
            if (request.protocolVersion == 0) {
              cache.store(request, results);
            }
          }
        }
      } else {
        if (refNull != 0) {
          return;
        }
        try {
          // A null result is retried once before it counts as a failure.
          if ((results = request.download(mode
              != 1)) == null) {
            results = request.download(
                mode != 1);
          }

        } catch (Throwable e) {
          setStatus(5, e.getClass().getName()
              + e.getMessage());
          return;
        }

        if (results == null) {
          if (cancelled) {
            setStatus(4, null);
            return;
          }
          if (failOnError) {
            throw new IOException("Download failed");
          }
          setStatus(5, "Download failed");
          return;
        }

      }

      // handleResponse returns false only for an error reply, after setting status 5 with the
      // error type as detail; an empty detail ends here.
      if (!handleResponse(request, results)) {
        if (getDetail().equals("")) {
          return;
        }
        NodeRef newRef;
        if ((newRef
            = MIDPMoblet.getInstance().getCanvas().getPrevious())
            != null) {
                  Document doc = newRef.document;
                  String errorTarget = null;
                  synchronized (doc) {
                    // Seeking under the lock makes the attribute read come from the previous node.
                    doc.seek(newRef.index);
                    errorTarget
                        = doc.getAttribute("errortargets");
                  }
                  if (errorTarget != null) {
                    setStatusDetail(5, "Server Error",
                        getDetail());
                    showAction(errorTarget);
                    return;
                  }
                }
        return;
      }
      // Mode 7 tracks downloaded modules. A limit of 0 drops the entries; below the limit the name
      // is appended; at the limit the last tracked module is removed and replaced. Example: limit
      // 3 with [a,b,c] and new d removes c and leaves [a,b,d].
      if (mode == 7) {
        int moduleLimit = MIDPMoblet.getInstance().moduleCount;
        RecordStoreCache rStore
            = MIDPMoblet.getInstance().getStore();
        Document module = Document.load(resultId);
        if (moduleLimit == 0) {
          rStore.removeEntries(resultId, false);
          rStore.removeEntries(resultId + ".indexes", false);
        } else if (moduleLimit > rStore.moduleCount) {
          rStore.moduleNames[rStore.moduleCount++] = resultId;
        } else {
          rStore.remove(rStore.moduleNames[rStore.moduleCount
              - 1]);
          rStore.moduleNames[rStore.moduleCount - 1] = resultId;
        }

        module.flush();
      }
      // Status 4 marks success; setStatusDetail ignores it if an error was already recorded.
      setStatus(4, null);

      return;

    } catch (Exception ex) {
      if (failOnError) {
        setStatus(6, "Error connecting");
      } else {
        setStatus(5, "Error connecting");
      }
      throw ex;
    }

  }


  private void loadManifest() {
    setStatus(1, "Downloading");
    resultType = "1";
    actionType = "4";
    // The timestamp query makes each manifest URL different.
    request.setBaseUrl(MIDPMoblet.getInstance().baseUrl + "?x="
        + System.currentTimeMillis());
    resultId = "mil.manifest";
    persist = true;
  }


  private void initModule(String moduleId) {
    setStatus(1, "Downloading");
    resultType = "1";
    actionType = "1";
    request.addHeader("tid", moduleId + ".mil");
    request.setBaseUrl(MIDPMoblet.getInstance().baseUrl + "?tid=" + moduleId
        + ".mil");
    resultId = "mil." + moduleId;

    String[] names = MIDPMoblet.getInstance().getStore().names;
    for (int i = 0; i < names.length; i++) {
      String versionName;

      // Each stored name that starts with "mil." and contains ".obj" is passed to
      // processCommaList.
      if ((versionName = names[i]) != null
          && versionName.startsWith("mil.")
          && versionName.indexOf(".obj") > -1) {
            MIDPMoblet.getInstance().getStore();
            RecordStoreCache.processCommaList(versionName);
          }
    }

    persist = true;
  }


  private void initResource() {
    setStatus(1, "Downloading");
    resultType = "2";
    actionType = "2";
    String file = document.getAttribute(recordIndex, "file");
    request.addHeader("rid", file);
    request.setBaseUrl(
        MIDPMoblet.getInstance().baseUrl + "?rid=" + file);
    // Resources are stored under "resource." plus the element's id.
    resultId = "resource." + document.getAttribute(recordIndex, "id");
    persist = true;
  }


  private void initHttp() throws Exception {
    setStatus(1, "Downloading");

    String method = document.getAttribute(recordIndex, "method");
    String hostname = document.getAttribute(recordIndex, "hostname");
    String value = document.getAttribute(recordIndex, "secure");
    boolean secure = false;
    if (value != null && value.equals("true")) {
      secure = true;
    }

    // "ALI::" clears the referer, which makes execute return without downloading.
    if ("ALI::".equals(hostname)) {
      MIDPMoblet.getInstance().getConnection();
      request.referer = null;
    } else {

      if (hostname == null) {
        throw new RuntimeException(ErrorReporter.milError(4));
      }

      String path = document.getAttribute(recordIndex, "path");
      if (path == null) {
        path = "";
      }
      if (method != null) {
        request.addHeader("method", method);
      } else {
        request.addHeader("method", "GET");
      }

      int[] children = null;
      boolean postBody = false;

      synchronized (document) {
        document.seek(recordIndex);
        children = document.getChildren(recordIndex);
      }

      // Property children with values go into the query string. Example: path "/a" with x=1 and
      // y="a b" gives "/a?x=1&y=a%20b".
      if (children != null) {
        for (int i = 0; i < children.length; ++i) {
          int child = children[i];
          if (document.getName(child).equals("property")) {
            if (document.hasValue(child)) {
              String name = document.getAttribute(child, "name");
              String arg = document.getAttribute(child, "value");
              arg = urlEncode(arg);

              if (path.indexOf('?') == -1) {
                path = path + "?";
              } else {
                path = path + "&";
              }

              path = path + name + "=" + arg;
            }
          } else if (document.getName(child).equals("body")) {

            // A body child is encoded from its body offset unless the first node inside it is
            // itself named "body"; postBody is set either way.
            synchronized (document) {
              document.seek(child);
              document.startBody();
              int offset = document.getBodyOffset();

              document.seek(child);
              document.enter();

              if (!document.getName().equals("body")) {
                ScriptEncoder encoder = new ScriptEncoder(document,
                    false, false);

                byte[] nodeData = encoder.encode(document.reader,
                    offset);
                request.requestBody = nodeData;



              }
              postBody = true;
            }
          }
        }
      }
      resultType = "1";
      // With a body, actionType is 8, the content type is set and the target goes in the
      // "endpoint" header; otherwise actionType is 7 and it goes in "url".
      if (postBody) {
        actionType = "8";
      } else {
        actionType = "7";
      }

      if (postBody) {
        request.contentType = "application/mil";
      }

      if (postBody) {
        request.addHeader("endpoint", hostname + path);
      } else {
        request.addHeader("url", hostname + path);
      }

      String baseUrl = MIDPMoblet.getInstance().baseUrl;
      if (secure == true) {
        if ((baseUrl.substring(0, 5)).equals("http:")) {
          baseUrl = "https" + baseUrl.substring(4);
        }
      }

      request.setBaseUrl(baseUrl + "?x=" + System.currentTimeMillis());
      // A non-null referer is what lets execute take the cached download path.
      request.referer = hostname + path;

      String persistAttr;
      if ((persistAttr = document.getAttribute(recordIndex, "persist"))
          != null) {
            persist = persistAttr.equals("true");
            }
    }
  }


  /**
   * Percent-encodes space and the listed ASCII punctuation; letters, digits, other characters and
   * non-ASCII pass unchanged. str must not be null.
   */
  static String urlEncode(String str) {

    StringBuffer newStr = new StringBuffer();
    for (int i = 0; i < str.length(); ++i) {
      char ch;
      switch (ch = str.charAt(i)) {
      case ' ':
        newStr.append("%20");
        break;
      case '"':
        newStr.append("%22");
        break;
      case '#':
        newStr.append("%23");
        break;
      case '$':
        newStr.append("%24");
        break;
      case '%':
        newStr.append("%25");
        break;
      case '&':
        newStr.append("%26");
        break;
      case '+':
        newStr.append("%2B");
        break;
      case ',':
        newStr.append("%2C");
        break;
      case '/':
        newStr.append("%2F");
        break;
      case ':':
        newStr.append("%3A");
        break;
      case ';':
        newStr.append("%3B");
        break;
      case '<':
        newStr.append("%3C");
        break;
      case '=':
        newStr.append("%3D");
        break;
      case '>':
        newStr.append("%3E");
        break;
      case '?':
        newStr.append("%3F");
        break;
      case '@':
        newStr.append("%40");
        break;
      case '[':
        newStr.append("%5B");
        break;
      case '\\':
        newStr.append("%5C");
        break;
      case ']':
        newStr.append("%5D");
        break;
      case '^':
        newStr.append("%5E");
        break;
      case '`':
        newStr.append("%60");
        break;
      case '{':
        newStr.append("%7B");
        break;
      case '|':
        newStr.append("%7C");
        break;
      case '}':
        newStr.append("%7D");
        break;
      case '~':
        newStr.append("%7E");
        break;
      default:
        newStr.append(ch);
        break;
      }
    }
    return newStr.toString();
  }


  private void initSoap() throws Exception {
    String svcName = document.getAttribute(recordIndex, "service");
    boolean namedService = false;
    if (svcName != null && !svcName.equals("")) {
      namedService = true;
    }
    resultId = document.getAttribute(recordIndex, "resultid");

    String endpoint = null;

    request.contentType = "application/mil";

    // A non-empty "service" attribute selects a named service (actionType 5); otherwise the
    // "endpoint" attribute is sent (actionType 6).
    if (namedService == false) {
      endpoint = document.getAttribute(recordIndex,
          "endpoint");
    }

    String url = MIDPMoblet.getInstance().baseUrl;

    request.addHeader("svcID", document.getAttribute(recordIndex,
        "id"));

    String soapAction = document.getAttribute(recordIndex,
        "soapAction");
    if (soapAction != null) {
      request.addHeader("soapAction", soapAction);
    }
    resultType = "1";

    if (namedService == true) {
      actionType = "5";
      request.addHeader("name", svcName);
    } else {
      actionType = "6";
      request.addHeader("endpoint", endpoint);
    }

    request.setBaseUrl(url);

    // Seek, startBody and enter move the document's shared cursor, so the whole encode is done
    // under the document lock to keep other threads from moving it.
    synchronized (document) {
      document.seek(recordIndex);
      document.startBody();
      int offset = document.getBodyOffset();

      document.seek(recordIndex);
      document.enter();

      ScriptEncoder encoder = new ScriptEncoder(document, false, false);
      byte[] nodeData = encoder.encode(document.reader, offset);

      request.requestBody = nodeData;
    }

    String persistAttr;
    if ((persistAttr
        = document.getAttribute(recordIndex, "persist")) != null) {
          persist = persistAttr.equals("true");
          }
  }


  /**
   * Encodes the record's inline body and stores it under "resultid", replacing any old entry. A
   * text-only body (node type 3) leaves the store unchanged; an exception fails the action.
   */
  private void storeResult() throws Exception {
    String resultID = document
        .getAttribute(recordIndex, "resultid");

    boolean persistData = false;

    String persistAttr;
    if ((persistAttr
        = document.getAttribute(recordIndex, "persist")) != null) {
          persistData = persistAttr.equals("true");
          }

    try {
      synchronized (document) {
        document.seek(recordIndex);
        document.startBody();
        int offset = document.getBodyOffset();

        document.seek(recordIndex);
        document.enter();

        if (document.getNodeType() == 3) {
          return;
        }
        ScriptEncoder encoder = new ScriptEncoder(document, false, true);
        byte[] nodeData = encoder.encode(document.reader, offset);

        // The old entry is removed before the new bytes are put under the same id.
        MIDPMoblet.getInstance().getStore().remove(resultID);
        MIDPMoblet.getInstance().getStore().put(resultID, nodeData,
            persistData);
      }
    } catch (Exception e) {
      setStatus(5, e.getMessage());
      return;
    }
  }


  /**
   * Returns true when a protocol-0 reply was stored or dropped, and false for an error reply,
   * after setting status 5 with the error type as detail.
   */
  private boolean handleResponse(HttpRequest request, byte[][] results)
      throws RecordStoreException {

    setStatus(1, "Processing");
    if (request.protocolVersion == 0) {
      RecordStoreCache nodeStore = MIDPMoblet.getInstance().getStore();
      if (persist) {
        nodeStore.remove(resultId);
        // Mode 1 stores only results[0]; other modes store results[0] under ".indexes" and
        // results[1] under the result id.
        if (mode == 1) {
          nodeStore.put(resultId, results[0], persist);
        } else {
          // Two null parts cancel the action; true still lets execute set status 4.
          if (results[0] == null && results[1] == null) {
            cancel();
            return true;
          } else {
            try {
              nodeStore.put(resultId + ".indexes", results[0],
                  persist);
              nodeStore.put(resultId, results[1], persist);
            } catch (Throwable e) {
              setStatus(5,
                  e.getMessage() + " "
                      + e.getClass().getName());
              return true;
            }
          }
        }
      } else {

        // Without persist, the reply is kept in the store as a built Document under the ".obj"
        // name.
        Document newDoc
            = new Document(resultId, results[1], results[0]);

        nodeStore.remove(resultId);
        nodeStore.putObject(resultId + ".obj", newDoc);
      }





      return true;
    }

    Document errDoc = new Document("error", results[1], results[0]);

    String errStr = "";
    String errType = "";
    synchronized (errDoc) {
      errDoc.rewind();

      int nodeType = errDoc.next();
      // Walks the error document until node type 1 and takes the values of the "error" and
      // "errortype" elements.
      while (nodeType != 1) {
        if (errDoc.getName().equals("error")) {
          errDoc.enter();
          errStr = errDoc.getValue();
          System.out.println("error: " + errStr);
          errDoc.next();
        } else if (errDoc.getName().equals("errortype")) {
          errDoc.enter();
          errType = errDoc.getValue();
          System.out.println("errortype: " + errType);
          errDoc.next();
        }
        nodeType = errDoc.next();
      }
    }

    // The error type becomes the detail, which showAction parses as the number to match.
    setStatusDetail(5, errStr, errType);
    return false;
  }


  // Entries are comma separated, each "[code=]action"; entries without a code
  // count up from the previous one. Runs the action whose code matches the detail.
  private boolean showAction(String actions) {
    String indexAsString;
    String action = null;
    try {
      if (actions != null) {
        int num = 0;
        int start = 0;
        int end;
        // A detail that is not a number throws here, and the outer catch ends without scheduling
        // anything. Example: "401=a,b" with detail 402 starts with 401 and a, then "b" counts up
        // to 402 and b is scheduled.
        int target = Integer.valueOf(getDetail()).intValue();

        start = 0;
        if ((start = actions.indexOf(',')) == -1) {
          indexAsString = actions.substring(0);
        } else {
          indexAsString = actions.substring(0, start);
        }
        if ((end = indexAsString.indexOf('=')) == -1) {
          action = indexAsString.substring(0);
          num = 0;
        } else {
          try {
            num = Integer.valueOf(indexAsString.substring(0, end))
                .intValue();
          } catch (NumberFormatException e) {
            num = 0;
          }

          action = indexAsString.substring(end + 1);
        }

        while ((indexAsString != null) && (num != target)) {
          int tmp;
          if (start == -1) {
            indexAsString = null;
            num = -1;
          } else {
            tmp = start;
            start = actions.indexOf(',', tmp + 1);
            if (start == -1) {
              indexAsString = actions.substring(tmp + 1);
            } else {
              indexAsString = actions.substring(tmp + 1, start);
            }

            if ((tmp = indexAsString.indexOf('=')) == -1) {
              num++;
              action = indexAsString.substring(0);
            } else {
              try {
                num = Integer
                    .valueOf(indexAsString.substring(0, tmp))
                    .intValue();
              } catch (NumberFormatException e) {
                num++;
              }
              action = indexAsString.substring(tmp + 1);
            }
          }
        }

        if (num == target) {
          MainCanvas.setBusy(true);
          try {
            ActionRunner.scheduleTask(
                new NavigationAction(action, 0));
          } catch (Exception e) {
            System.out.println("Show action issue");
          }
        }
      }
    } catch (Exception e) {
      System.out.println("Possible fatal error");
    }
    // Always false, whether or not an action was scheduled.
    return false;
  }
}
