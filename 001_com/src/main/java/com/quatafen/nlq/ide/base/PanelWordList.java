/*
 * Shows a list of Word objects in a four-column table (index, name, kind, table name) with a regex
 * filter box above it, and passes a double-clicked word to the subclass through switch2Word.
 * setWordList stores the list, optionally sorts it by name, and calls refreshFilter, which queues
 * a WordFilterThread on the Swing event thread to rebuild the rows. The list, the filtered subset
 * and the sort state are shared by the table, the header handler and the filter runs. While a
 * filter is active, table rows index filteredWords rather than wordList.
 */
package com.quatafen.nlq.ide.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.nlq.ide.GCQuery;
import com.quatafen.nlq.ide.GMQuery;
import com.quatafen.nlq.ide.GVQuery;
import com.quatafen.nlq.lexicon.Word;
import com.quatafen.nlq.resources.IdeMessage;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.JTableHeader;

/**
 * a panel of word list
 *
 */
public abstract class PanelWordList extends JPanel {
   private static final long serialVersionUID = 1L;
   
   private final byte nameSortType = WordComparator.TYPE_NAME;  
   private final byte kindSortType = WordComparator.TYPE_KIND;
   private final byte tableSortType = WordComparator.TYPE_TABLE;
   private final byte fieldSortType = WordComparator.TYPE_FIELD;
   
   private MessageManager messages = IdeMessage.get();
   private final String indexTitle = messages.getMessage("tableselectname.index");
   private final String typeTitle = messages.getMessage("panelwordlist.type");
   private final String tableNameTitle = messages.getMessage("panelwordlist.tablename");

   /**
    * A double-click maps the row back to its Word. With no filter, filteredWords is null and rows
    * line up with wordList; with a filter, row N is the Nth matching word, so it is read from
    * filteredWords.
    */
   private JTableEx table = new JTableEx(new String[]{indexTitle, GCQuery.TITLE_NAME, typeTitle, tableNameTitle}) { 
      public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
         if (row < 0) {
            return;
         }
         Object word;
         if( filteredWords==null ){
        	 word = wordList.get(row);
         } else {
        	 word = filteredWords.get(row);
         } 
         switch2Word((Word) word);
      }
   };
   /**
    * Direction used by the next header sort; sortByColumn flips it after each sort so repeated
    * double-clicks on one column alternate ascending and descending.
    */
   private boolean descending = false;
   /**
    * Column last sorted, -1 before any sort; picking a different column resets descending so the
    * first sort there is ascending.
    */
   private int sortColumn = -1;
   private JTextField filterField = new JTextField();

   private java.util.List wordList;
   /**
    * Words matching the current filter, in table row order; null when the filter text fails
    * StringUtils.isValidString.
    */
   private Vector<Word> filteredWords = null;
   /**
    * Most recently queued filter run, kept so refreshFilter can stop it before queuing another.
    */
   private WordFilterThread filterThread= null;

   public PanelWordList(){
	   init();
   }
   
   public void setWordList( java.util.List wordList ){
	   setWordList(wordList, true);
   }
   /**
    * Keeps the given list itself, so it is sorted in place and read later by filter runs. A null
    * list leaves the table empty without queuing a filter run.
    */
   public void setWordList( java.util.List wordList, boolean sort ) {
      this.wordList = wordList;
      table.acceptText();
      table.removeAllRows();
      table.clearSelection();

      if( wordList==null ){
         return;
      } else {
    	  if( sort ){
    		  // Uses the shared descending flag, which sortByColumn toggles, so this name sort is
    		  // not always ascending.
    		  Collections.sort( wordList, new WordComparator(nameSortType, descending) );
    	  }
    	  refreshFilter();
      }
   }   
   
   public abstract void switch2Word(Word word);
   
   /**
    * Adds the filter label and field, then the table in a scroll pane with gridwidth 2, and wires
    * header double-clicks to sortByColumn and every filter text change to refreshFilter.
    */
   private void init(){
	      this.setLayout(new GridBagLayout());
	      this.add(new JLabel(messages.getMessage("panelwordlist.labelfilter")), GMQuery.getGBC(1, 1));
	      this.add(filterField, GMQuery.getGBC(1, 2, true));

	      GridBagConstraints gbc = GMQuery.getGBC(2, 1, true, true);
	      gbc.gridwidth = 2;
	      JScrollPane jSPTable = new JScrollPane(table);
	      this.add(jSPTable, gbc);
	      String tip = messages.getMessage("tablelistview.labelclick");
	      jSPTable.setToolTipText(tip );
	      
	      GMQuery.initTable(table);
	      table.setToolTipText( tip );
	      table.setColumnEditable(1, false);
	      table.setColumnEditable(2, false);
	      table.setColumnEditable(3, false);
	      JTableHeader header = table.getTableHeader();
	      header.setToolTipText( messages.getMessage("tablelistview.labelsort") );
	      header.addMouseListener(new MouseAdapter(){
	         public void mouseClicked(MouseEvent e) {
	             if(e.getClickCount() == 2 ) {
	                int col = table.columnAtPoint(e.getPoint());
                    sortByColumn(col);
	             }
	         }
	      });

		  // Every keystroke in the filter field queues a fresh run and stops the previous one.
		  filterField.getDocument().addDocumentListener(new DocumentListener() {
		      public void insertUpdate(DocumentEvent e) {
		         refreshFilter();
		      }
		
		      public void removeUpdate(DocumentEvent e) {
		         refreshFilter();
		      }
		
		      public void changedUpdate(DocumentEvent e) {
		         refreshFilter();
		      }
		   });
	   
   }
   
   /**
    * Header columns 1, 2 and 3 sort by name, kind and table name; column 0 and any other column
    * leave the order unchanged. Example: the first double-click on column 2 sorts by kind
    * ascending and sets descending to true, a second one sorts descending, and a click on column 3
    * then starts ascending again.
    */
   private void sortByColumn(int col){
	  if( wordList==null ){
		  return;
	  }
	  byte sortType;
      switch(col){
      case 1:
    	  sortType = nameSortType;
    	  break;
      case 2:
    	  sortType = kindSortType;
    	  break;
      case 3:
    	  sortType = tableSortType;
    	  break;
      default:
    	  return;	//不排序
      }
      if( col!=sortColumn ){
          descending = false;
          sortColumn = col;
      }
      Collections.sort(wordList, new WordComparator(sortType, descending));
      // Passing false skips the name sort, so the new order is kept while the table is refilled.
      setWordList( wordList, false );
      descending = !descending;
   }
   
   /**
    * Stops a filter run that has not yet filled the table before queuing a new one; each run fills
    * the table on the event thread, one after another.
    */
   private void refreshFilter(){
	   if( filterThread !=null ){
		   filterThread.stopThread();
	   }
	   // The stop happens before this null check, so a filter edit with no list still cancels a
	   // queued run.
	   if( wordList==null ){
		   return;
	   }
	   filterThread = new WordFilterThread();
	   // invokeLater calls the Thread object's run method on the event dispatch thread; the thread
	   // is never started, so rows are built on the event thread.
	   SwingUtilities.invokeLater(filterThread);
   }
   class FilterThread extends Thread {
       private boolean isStopped = false;
       public FilterThread(){
       }
       public void stopThread() {
    	   this.isStopped = true;
       }

		public void run(){
	      table.acceptText();
	      table.removeAllRows();
	      table.clearSelection();
	      Pattern p = null;
	      String filter = filterField.getText();
	      if (StringUtils.isValidString(filter)) {
	    	  try{
	              p = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
	    	  } catch(Throwable t){
	    		  GMQuery.showException(GVQuery.appFrame, t);
	    	  }
	          filteredWords = new Vector<Word>();
	      }
	      else {
	    	  filteredWords = null;
	      }
	      Matcher m;
	      for (int i = 0; i < wordList.size(); i++) {
	    	  if( isStopped ){
	    		  return;
	    	  }
	    	  Word word = (Word) wordList.get(i);
	    	  if( p!=null ){
	    		  m = p.matcher(word.getName()); //配对词表中每一个词汇
	    		  if( !m.find() ){
	    			 continue;
	    		  }
	    	  }
	    	  if( filteredWords!=null ){
	    		  filteredWords.add(word);
	    	  }
	
	    	  String tableName = GMQuery.getWordTableName(word);
	    	  String kind = GMQuery.getWordTypeName(word);

	    	  Object[] rowData = new Object[8];
	          rowData[0] = new Integer(i); //序号
	          rowData[1] = word.getName();
	          rowData[2] = kind;
	          rowData[3] = tableName;
	          table.insertRow(-1, rowData, false);
	      }
	      table.resetIndex();
	      if (table.getRowCount() > 0){
	    	  table.setRowSelectionInterval(0, 0);
	      }
		}
   }
   
   /**
    * One filter run: clears the table, compiles the filter text as a case-insensitive regex, walks
    * wordList in order adding a row for each word whose name contains a match, and then selects
    * the first row.
    */
   class WordFilterThread extends Thread {
       /**
        * volatile so a stop set from another thread is seen by the loop.
        */
       private volatile boolean isStopped = false;
       public WordFilterThread(){
       }
       public void stopThread() {
    	   // Checked between words, so a run that is replaced before it runs lists no word.
    	   this.isStopped = true;
       }

		public void run(){
	      table.acceptText();
	      table.removeAllRows();
	      table.clearSelection();
	      Pattern p = null;
	      String filter = filterField.getText();
	      if (StringUtils.isValidString(filter)) {
	    	  try{
	              p = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
	    	  } catch(Throwable t){
	    		  GMQuery.showException(GVQuery.appFrame, t);
	    	  }
	          filteredWords = new Vector<Word>();
	      }
	      else {
	    	  filteredWords = null;
	      }
	      Matcher m;
	      for (int i = 0; i < wordList.size(); i++) {
	    	  if( isStopped ){
	    		  return;
	    	  }
	    	  Word word = (Word) wordList.get(i);
	    	  if( p!=null ){
	    		  m = p.matcher(word.getName()); //配对词表中每一个词汇
	    		  // find accepts a match anywhere in the name: filter "ab" keeps "Cabin"; anchors
	    		  // such as ^ are needed to match from the start.
	    		  if( !m.find() ){
	    			 continue;
	    		  }
	    	  }
	    	  if( filteredWords!=null ){
	    		  filteredWords.add(word);
	    	  }
	
	    	  String tableName = GMQuery.getWordTableName(word);
	    	  String kind = GMQuery.getWordTypeName(word);

	    	  Object[] rowData = new Object[8];
	          // Holds the word's position in the full wordList, not its row number: if only words
	          // 3 and 7 match, the rows show 3 and 7.
	          rowData[0] = new Integer(i); //序号
	          rowData[1] = word.getName();
	          rowData[2] = kind;
	          rowData[3] = tableName;
	          table.insertRow(-1, rowData, false);
	      }
	      table.resetIndex();
	      // With no matches the table stays empty and nothing is selected.
	      if (table.getRowCount() > 0){
	    	  table.setRowSelectionInterval(0, 0);
	      }
		}
   }

}
