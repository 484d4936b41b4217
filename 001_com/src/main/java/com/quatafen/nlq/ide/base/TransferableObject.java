/*
 * Wraps one object for drag and drop under a single custom flavor, objectFlavor, and hands back
 * the wrapped object itself when that flavor is asked for.
 */
package com.quatafen.nlq.ide.base;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * wraps an object for drag and drop
 *
 */
public class TransferableObject implements Transferable {

   private Object data;

   public static final DataFlavor objectFlavor = new DataFlavor(
         com.quatafen.nlq.ide.base.TransferableObject.class, "object");

   static DataFlavor flavors[] = { objectFlavor };

   public TransferableObject(Object object) {
      data = object;
   }

   public DataFlavor[] getTransferDataFlavors() {
      // Returns the shared static array itself.
      return flavors;
   }

   public boolean isDataFlavorSupported(DataFlavor flavor) {
      return flavor.equals(objectFlavor);
   }

   public synchronized Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
      // Any other flavor yields null; the declared UnsupportedFlavorException is never thrown.
      if (flavor.equals(objectFlavor)) {
         return data;
      } else {
         // unsupported flavor
         return null;
      }
   }

}
