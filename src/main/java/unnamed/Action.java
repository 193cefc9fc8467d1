/*
 * Runs a chain of steps one after another. processActions splits a comma-separated list of store
 * ids and looks up each element. It builds a ServiceAction or ImageDownloadTask for it, holds it
 * in next and executes it. The chain stops at the first error, exception or cancel. The status
 * getters read through the chain, so a caller polling the head sees the running step's progress,
 * unless the head itself holds a status above 4. cancel is passed down the chain, and an action
 * starting with "tel:" dials a number instead.
 */
package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

public abstract class Action {

  private int status;
  private String message;
  private String detail = "";
  /**
   * The step processActions is running; each list entry replaces it, so only the latest step is
   * reachable from here.
   */
  public Action next = null;
  public boolean showCancel = true;
  public boolean cancelled = false;
  public int timeout = 750;


  public abstract void execute() throws Exception;


  /**
   * A status above 4 on this action wins over the chain; otherwise the deepest action decides,
   * recursively. Example: head 1 with next at 4 gives 4, and head 5 gives 5 whatever next holds.
   */
  public final synchronized int getStatus() {
    if (next != null) {
      if (status > 4) {
        return status;
      }
      return next.getStatus();
    }
    return status;
  }


  public final synchronized String getMessage() {
    if (next != null) {
      if (status > 4) {
        return message;
      }
      return next.getMessage();
    }
    return message;
  }


  public final synchronized String getDetail() {
    if (next != null) {
      if (status > 4) {
        return detail;
      }
      return next.getDetail();
    }
    return detail;
  }


  /**
   * Unlike the other getters this neither locks nor lets the head override, so the last action in
   * the chain always decides.
   */
  public final boolean isShowCancel() {
    if (next != null) {
      return next.isShowCancel();
    }
    return showCancel;
  }


  /**
   * The detail becomes null here, so getDetail can return null after this call.
   */
  public final synchronized void setStatus(int status, String message) {
    setStatusDetail(status, message, null);
  }


  // Once in an error state (5 or 6), only a fatal status (6) may replace it.
  public final synchronized void setStatusDetail(int status,
      String message, String detail) {
    if (this.status == 5 || this.status == 6) {
      if (status != 6) {
        return;
      }
    }
    this.status = status;
    this.message = message;
    this.detail = detail;
  }


  public synchronized void cancel() {
    cancelled = true;
    if (next != null) {
      next.cancel();
    }
  }


  /**
   * Returns true when actions is null or every listed step ended below status 5. It returns false
   * after dialing, for an unknown id or non-service element, and on an exception, cancel or failed
   * step.
   */
  public final boolean processActions(String parameters, String actions)
      throws Exception {
    if (actions == null) {
      return true;
    }
    String indexAsString = "0";
    NodeRef ref;

    setStatus(1, "Processing");

    if (actions.startsWith("tel:")) {
      setStatus(4, null);

      String number = actions.substring(actions.indexOf(":") + 1);


      // Dialing ends processing; false tells the caller nothing further ran.
      PhoneDialer.dial(null, number);
      return false;
    }

    // The parameters go into the store before any entry is looked up or run.
    MIDPMoblet.getInstance().getStore().setProperties(parameters);

    int end, start = 0;
    // start keeps the comma position, or -1 when this is the only entry, which ends the loop after
    // one pass.
    if ((start = actions.indexOf(',')) == -1) {
      indexAsString = actions.substring(0);
    } else {
      indexAsString = actions.substring(0, start);
    }


    while (indexAsString != null) {

      int recordIndex = -1;

      ref = MIDPMoblet.getInstance().getStore()
          .getEntry(indexAsString);

      // getEntry returns null for an id it does not know, which the -1 check below reports
      // before the document is seeked.
      if (ref != null) {
        recordIndex = ref.index;
      }

      if (recordIndex == -1) {
        setStatus(5, ErrorReporter.milError(2));
        return false;
      }

      Document inlineDocument = ref.document;

      // Seek and open move the document's shared cursor, so both happen under its lock.
      synchronized (inlineDocument) {
        inlineDocument.seek(recordIndex);
        inlineDocument.open();
      }


      // next is replaced under this object's lock, the same lock the status getters hold while
      // reading it.
      synchronized (this) {
        if (inlineDocument.getName(recordIndex)
            .equals("webservice")) {
          next = new ServiceAction(3,
              recordIndex, inlineDocument, false);
        } else if (inlineDocument.getName(recordIndex)
            .equals("httpservice")) {
          next = new ServiceAction(2,
              recordIndex, inlineDocument, false);
        } else if (inlineDocument.getName(recordIndex)
            .equals("mworksservice")) {
          next = new ServiceAction(4,
              recordIndex, inlineDocument, false);
        } else if (inlineDocument.getName(recordIndex)
            .equals("saveservice")) {
          next = new ServiceAction(5,
              recordIndex, inlineDocument, false);
        } else if (inlineDocument.getName(recordIndex)
            .equals("mediaservice")) {
                        next = new ImageDownloadTask(recordIndex,
                                        inlineDocument);
                        } else {
          // An element that is no service is reported as one of the wrong type.
          setStatus(5, ErrorReporter.milError(3));
          return false;
        }
      }

      try {
        next.execute();
      } catch (Exception ex) {
        // The head now holds status 5, so the getters report this message rather than the failed
        // step's.
        setStatus(5, ex.getMessage());
        System.err.println(
            "Action.processService, inlineAction.exec exception: "
                + ex.getClass());
        return false;
      }

      if (cancelled) {
        setStatus(4, null);

        return false;
      }

      // A step that failed without throwing also ends the chain.
      if (next.getStatus() >= 5) {
        return false;
      }

      // Example with "a,b,c": first "a" with start 1, then end 1 and start 3 give "b", then end 3
      // and start -1 give "c", and the next pass sets null.
      if (start == -1) {
        indexAsString = null;
      } else {
        end = start;
        if ((start = actions.indexOf(',', end + 1)) == -1) {
          indexAsString = actions.substring(end + 1);
        } else {
          indexAsString = actions.substring(end + 1, start);
        }
      }


    }
    return true;
  }
}
