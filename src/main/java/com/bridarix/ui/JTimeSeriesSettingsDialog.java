/*
 * Modal settings dialog for a time-series view, with one tab for picking series and one for
 * arranging the picked series into numbered scale groups shown as a tree. At construction, the
 * numeric columns of the view's source data model become the available series, and the list
 * model's current time series become the selected ones; both reach the selector panel as
 * SeriesInfo records. Switching to the second tab copies each selected SeriesInfo into the tree
 * under its scaleGroup, creating group nodes as needed. The move, add and remove buttons then
 * reshape the tree and write the new group number back into each SeriesInfo. OK or Cancel sets
 * exitMode and hides the dialog, and the caller then reads exitMode and getSelectedSeriesList.
 */
package com.bridarix.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class JTimeSeriesSettingsDialog extends JDialog {
	private static final long serialVersionUID = -539428832442218400L;

	/**
	 * Selector panel on the first tab; its getModel list feeds both the group tree and
	 * getSelectedSeriesList.
	 */
	private JSeriesInfoSelectorPanel series;
	/**
	 * Hidden root whose children are Integer group nodes, each holding SeriesInfo leaf nodes; the
	 * handlers below cast user objects on the assumption of this two-level shape.
	 */
	private JTree groupTree;
	/**
	 * Kept as fields so updateGroupButtonState can enable or disable them after each selection
	 * change.
	 */
	private JButton btnGroupUp;
	private JButton btnGroupDown;
	private JButton btnGroupAdd;
	private JButton btnGroupRemove;
	
	public static final int OK_OPTION			= 0;
	public static final int CANCEL_OPTION		= 2;
	
	public static final int APPLY_OPTION		= 0;
	
	// Closing the window with its close button leaves CANCEL_OPTION.
	int exitMode = CANCEL_OPTION;
	/**
	 * One series as the dialog sees it: a display name, the model name used as map key, and a
	 * scaleGroup that group moves overwrite in place.
	 */
	public static class SeriesInfo {
		public String name;
		public String modelName;
		public Class clazz;
		public Color color;
		public int scaleGroup;
		
		public SeriesInfo(String name, String modelName, Class clazz, Color color, int scaleGroup) {
			this.name = name;
			this.modelName = modelName;
			this.clazz = clazz;
			this.color = color;
			this.scaleGroup = scaleGroup;
		}
		
	}
	
	public JTimeSeriesSettingsDialog(JFrame parent, 
			String pivotName, 
			JTimeSeriesView view, 
			TimeSeriesListModel model) {
		// The dialog is modal: the caller's setVisible(true) returns only after OK, Cancel or the
		// close button hides it, after which exitMode can be read.
		super(parent, true);
		_initialize(pivotName, view, model);
	}

	public JTimeSeriesSettingsDialog(JDialog parent, 
			String pivotName,
			JTimeSeriesView view, 
			TimeSeriesListModel model) {
		super(parent, true);
		_initialize(pivotName, view, model);
	}
	/**
	 * Builds one SeriesInfo per numeric column, keyed by model name, each starting red in group 0.
	 * If two columns map to the same model name, the first in column order is kept. Returns an
	 * empty map when model is null, even though the columns come from view.
	 */
	private Map<String, SeriesInfo> getAvailableColumns(TimeSeriesListModel model, JTimeSeriesView view) {
		Map<String, SeriesInfo> list = new HashMap<String, SeriesInfo>();
		
		if(model != null) {
			ObjectTableModel dataModel = view.getSourceDataModel();
			for(int cIndex = 0; cIndex < dataModel.getColumnCount(); cIndex++) {
				Class colClazz = dataModel.getColumnClass(cIndex);
				// Any Number subclass passes, such as Integer or Double; a String column is
				// skipped.
				if(Number.class.isAssignableFrom(colClazz)) {
					String colName = dataModel.getColumnName(cIndex);
					String modelColName = dataModel.nameToModelName(colName);
					if(!list.containsKey(modelColName)) {
						list.put(modelColName, new SeriesInfo(colName, modelColName, colClazz, Color.red, 0));
					}
				}
			}
		}
		
		return list;
	}
	
	/**
	 * Builds one SeriesInfo per element of model, keyed by yModelName, with color and scale group
	 * read from the series. put overwrites, so a repeated yModelName keeps the later element. The
	 * class is recorded as Long for every entry.
	 */
	private Map<String, SeriesInfo> getSelectedColumns(TimeSeriesListModel model) {
		Map<String, SeriesInfo> map = new HashMap<String, SeriesInfo>();
		if(model != null) {
			for(int i = 0; i < model.getSize(); i++) {
				TimeSeriesModel tsModel = (TimeSeriesModel)model.getElementAt(i);
				String name = tsModel.dataModel.modelNameToName(tsModel.yModelName);
				String modelName = tsModel.yModelName;
				
				map.put(tsModel.yModelName, 
					new SeriesInfo(name, modelName, 
						Long.class, tsModel.getColor(), 
						tsModel.getScaleGroup()));
			}
		}
		
		return map;
	}
	
	/**
	 * The tree and the group buttons are created inside createViewPanel, but the tree stays empty
	 * until the Scale Groups tab is first selected.
	 */
	protected void _initialize(String pivotName, JTimeSeriesView view, TimeSeriesListModel model) {
		setTitle("Settings");
		setLayout(new BorderLayout());
		setSize(600, 400);
		
		Map<String, SeriesInfo> availableColumns = getAvailableColumns(model, view);
		Map<String, SeriesInfo> selectedColumns = getSelectedColumns(model);
		
		// HashMap values come out in hash order, so these lists do not follow column order.
		series = new JSeriesInfoSelectorPanel(
							new ArrayList<SeriesInfo>(availableColumns.values()),
							new ArrayList<SeriesInfo>(selectedColumns.values()));
		JPanel pView = createViewPanel(model);
		
		JTabbedPane pTabs = new JTabbedPane(JTabbedPane.TOP);

		pTabs.addTab("Series", series);
		pTabs.addTab("Scale Groups", pView);
		
		pTabs.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent evt) {
				JTabbedPane pane = (JTabbedPane)evt.getSource();
				int sel = pane.getSelectedIndex();
				// Index 1 is the Scale Groups tab, matching the addTab order above.
				if(sel == 1) {
					java.util.List<SeriesInfo> seriesInfo = series.getModel();
					for(SeriesInfo seriesItem: seriesInfo) {
						enforceInGroupTree(seriesItem);
					}
					// getRowCount is read on every pass, so rows revealed by expanding a group are
					// also reached, and the whole tree ends up open.
					for(int i = 0; i < groupTree.getRowCount(); i++) {
						groupTree.expandRow(i);
					}
				}
			}
			
		});
		
		// Each anonymous action records exitMode before hiding, because hiding is what lets the
		// modal setVisible call return to the caller.
		JPanel pButtons = NuoUtilities.createButtonPanel(new AbstractButton[] {
			new JButton(new OkAction() {
				public void actionPerformed(ActionEvent event) {
					exitMode = OK_OPTION;
					setVisible(false);
				}
			}),
			
			new JButton(new CancelAction() {
				public void actionPerformed(ActionEvent event) {
					exitMode = CANCEL_OPTION;
					setVisible(false);
				}
			})
		});
		
		add(pTabs, BorderLayout.CENTER);
		add(pButtons, BorderLayout.SOUTH);
	}
	
	/**
	 * Walks breadth-first from the root and returns the first node whose user object matches under
	 * NuoUtilities.equals, or null. Group numbers arrive autoboxed as Integer.
	 */
	private DefaultMutableTreeNode findTreeNode(Object userObject) {
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)groupTree.getModel().getRoot();
		Enumeration en = rootNode.breadthFirstEnumeration();
		while(en.hasMoreElements()) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)en.nextElement();
			if(NuoUtilities.equals(node.getUserObject(), userObject)) {
				return node;
			}
		}
		
		return null;
	}
	
	/**
	 * Deferred with invokeLater so selection and expansion happen after the current tree change is
	 * handled. Selecting fires the tree's selection listener, which refreshes button states.
	 */
	private void selectAndExpandNode(final DefaultMutableTreeNode node) {
		if(node == null) return;
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {		
				TreePath groupPath = new TreePath(node.getPath());
				groupTree.setSelectionPath(groupPath);
				groupTree.expandPath(groupPath);				
			}
		});
		
	}
	
	/**
	 * Takes the lowest group number from 0 to 9 not yet in the tree and appends it last. With
	 * groups 0,1,3 present, group 2 is added after 3, giving child order 0,1,3,2. With all ten
	 * present, nothing is added.
	 */
	private void addGroupTreeNode() {
		DefaultTreeModel model = (DefaultTreeModel)groupTree.getModel();		
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)model.getRoot();
		
		int i;		
		for(i = 0; i < 10; i++) {
			DefaultMutableTreeNode groupNode = findTreeNode(i);
			if(groupNode == null) {
				groupNode = new DefaultMutableTreeNode(Integer.valueOf(i));
				model.insertNodeInto(groupNode, rootNode, rootNode.getChildCount());
				selectAndExpandNode(groupNode);
				break;
			}
		}
	}
	
	private void removeGroupTreeNode() {
		DefaultTreeModel model = (DefaultTreeModel)groupTree.getModel();
		
		TreePath path = groupTree.getSelectionPath();
		if(path != null) {
			DefaultMutableTreeNode selNode = (DefaultMutableTreeNode)path.getLastPathComponent();
			
			DefaultMutableTreeNode groupNode = selNode;
			// A selected series stands for its group, so the group is what gets removed.
			if(!(groupNode.getUserObject() instanceof Number)) {
				groupNode = (DefaultMutableTreeNode)groupNode.getParent();
			}
			
			// Confirmation is asked only when the group still holds series. Closing the prompt
			// returns neither YES nor NO, so nothing is removed.
			if(groupNode.getChildCount() > 0) {
				switch(JOptionPane.showConfirmDialog(this, 
						"Are you sure you want to remove this Scaling Group?", 
						"Remove Group", JOptionPane.YES_NO_OPTION)) {
				case JOptionPane.YES_OPTION:
					doRemoveGroup(model, groupNode, selNode);
					break;
				case JOptionPane.NO_OPTION:
					return;
				}				
			}
			else {
				doRemoveGroup(model, groupNode, selNode);
			}

		}
	}
	
	/**
	 * Detaches the series first, removes the group, then appends the series to whichever group is
	 * now first in child order and sets their scaleGroup to it. At least one other group must
	 * remain, since getFirstChild throws on an empty root; Remove is enabled only with two or more
	 * groups.
	 */
	private void doRemoveGroup(DefaultTreeModel treeModel, DefaultMutableTreeNode groupNode, DefaultMutableTreeNode selNode) {
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)treeModel.getRoot();
		java.util.List<DefaultMutableTreeNode> childNodes = new ArrayList<DefaultMutableTreeNode>();
		
		while(groupNode.getChildCount() > 0) {
			DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)groupNode.getChildAt(0);
			treeModel.removeNodeFromParent(childNode);
			childNodes.add(childNode);
		}
		
		treeModel.removeNodeFromParent(groupNode);
		
		// With groups 0,1,2, removing 0 that held series A moves A into group 1 and sets
		// A.scaleGroup to 1.
		DefaultMutableTreeNode firstGroupNode = (DefaultMutableTreeNode)rootNode.getFirstChild();
		int firstGroupScaleGroup = ((Number)firstGroupNode.getUserObject()).intValue();
	
		for(DefaultMutableTreeNode childNode: childNodes) {				
			treeModel.insertNodeInto(childNode, firstGroupNode, firstGroupNode.getChildCount());
			((SeriesInfo)childNode.getUserObject()).scaleGroup = firstGroupScaleGroup;
		}
		
		// A removed group that was itself selected gives way to the group that took its series.
		selectAndExpandNode(selNode == groupNode ? firstGroupNode : selNode);
	}
	
	/**
	 * Expects a selected series whose group is not first in child order, which
	 * updateGroupButtonState ensures before enabling Up. The node is appended to the previous
	 * group and takes its number. With child order 0,3,1, a series in group 1 moves to group 3 and
	 * gets scaleGroup 3.
	 */
	private void moveSeriesUpInGroup() {
		TreePath selPath = groupTree.getSelectionPath();
		if(selPath == null) return;
		
		DefaultTreeModel treeModel = (DefaultTreeModel)groupTree.getModel();
		DefaultMutableTreeNode selNode = (DefaultMutableTreeNode)selPath.getLastPathComponent();
		
		DefaultMutableTreeNode groupNode = (DefaultMutableTreeNode)selNode.getParent();
		
		treeModel.removeNodeFromParent(selNode);
		// The group's own index is unchanged by removing the series node, so looking it up after
		// removal still gives the right neighbour.
		int groupNodeIndex = groupNode.getParent().getIndex(groupNode);
		DefaultMutableTreeNode previousGroupNode = (DefaultMutableTreeNode)groupNode.getParent().getChildAt(groupNodeIndex - 1);
		groupTree.expandPath(new TreePath(previousGroupNode.getPath()));
		
		((SeriesInfo)selNode.getUserObject()).scaleGroup = ((Number)previousGroupNode.getUserObject()).intValue();
		
		treeModel.insertNodeInto(selNode, previousGroupNode, previousGroupNode.getChildCount());
		selectAndExpandNode(selNode);
		
	}
	
	/**
	 * Mirror of the upward move: needs a following group in child order and appends the series
	 * there with that group's number.
	 */
	private void moveSeriesDownInGroup() {
		TreePath selPath = groupTree.getSelectionPath();
		if(selPath == null) return;
		
		DefaultTreeModel treeModel = (DefaultTreeModel)groupTree.getModel();
		DefaultMutableTreeNode selNode = (DefaultMutableTreeNode)selPath.getLastPathComponent();
		
		DefaultMutableTreeNode groupNode = (DefaultMutableTreeNode)selNode.getParent();
		
		treeModel.removeNodeFromParent(selNode);
		int groupNodeIndex = groupNode.getParent().getIndex(groupNode);
		DefaultMutableTreeNode nextGroupNode = (DefaultMutableTreeNode)groupNode.getParent().getChildAt(groupNodeIndex + 1);
		groupTree.expandPath(new TreePath(nextGroupNode.getPath()));

		((SeriesInfo)selNode.getUserObject()).scaleGroup = ((Number)nextGroupNode.getUserObject()).intValue();
		
		treeModel.insertNodeInto(selNode, nextGroupNode, nextGroupNode.getChildCount());		
		selectAndExpandNode(selNode);	
	}
	
	/**
	 * Up and Down apply only to a selected series node whose group has a group before it, or after
	 * it, in child order. Add stops at 10 groups to match the 0 to 9 range, and Remove
	 * keeps at least one group.
	 */
	private void updateGroupButtonState() {
		DefaultTreeModel treeModel = (DefaultTreeModel)groupTree.getModel();
		
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)treeModel.getRoot();
	
		TreePath selectedPath = groupTree.getSelectionPath();
		Object selectedUserObject = selectedPath != null ? 
				((DefaultMutableTreeNode)selectedPath.getLastPathComponent()).getUserObject():
					null;
		
		// Position of the selected series' group among the root's children, which is the order the
		// moves follow; groups need not be in number order.
		int groupIndex = selectedUserObject instanceof SeriesInfo ? rootNode.getIndex(((DefaultMutableTreeNode)selectedPath.getLastPathComponent()).getParent()): -1;

		// A selected group node or an empty selection fails the instanceof test, which disables
		// both moves whatever groupIndex holds.
		btnGroupUp.setEnabled(selectedUserObject != null
				&& selectedUserObject instanceof SeriesInfo
				&& groupIndex > 0);
		btnGroupDown.setEnabled(selectedUserObject != null 
				&& selectedUserObject instanceof SeriesInfo
				&& groupIndex < rootNode.getChildCount() - 1);
		// Add and Remove depend only on the number of groups, not on what is selected.
		btnGroupAdd.setEnabled(rootNode.getChildCount() < 10);
		btnGroupRemove.setEnabled(rootNode.getChildCount() > 1);
		
	}
	
	/**
	 * Returns the node for this group number, appending a new group last when none exists yet. The
	 * root path is expanded so the new group shows under the hidden root.
	 */
	private DefaultMutableTreeNode getGroupTreeNode(DefaultTreeModel treeModel, int scaleGroup) {
		DefaultMutableTreeNode groupNode = findTreeNode(scaleGroup);
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)treeModel.getRoot();
		if(groupNode == null) {
			groupNode = new DefaultMutableTreeNode(Integer.valueOf(scaleGroup));
			treeModel.insertNodeInto(groupNode, rootNode, rootNode.getChildCount());
			
			groupTree.expandPath(new TreePath(rootNode.getPath()));
		}
		
		return groupNode;
	}
	
	/**
	 * Adds the series under its scaleGroup's node only if no node already holds an equal
	 * SeriesInfo, so repeated tab switches do not duplicate entries. Series already in the tree
	 * keep their position.
	 */
	private DefaultMutableTreeNode enforceInGroupTree(SeriesInfo info) {
		DefaultTreeModel model = (DefaultTreeModel)groupTree.getModel();
		DefaultMutableTreeNode seriesNode = findTreeNode(info);
		if(seriesNode == null) {
			DefaultMutableTreeNode groupNode = getGroupTreeNode(model, info.scaleGroup);
			seriesNode =  new DefaultMutableTreeNode(info);
			model.insertNodeInto(seriesNode, groupNode, groupNode.getChildCount());		
		}
		
		return seriesNode;
	}
	
	private JPanel createViewPanel(TimeSeriesListModel model) {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		// The buttons are assigned to fields inside this initializer, so they exist before
		// updateGroupButtonState runs at the end of this method.
		JPanel btnPanel = NuoUtilities.createButtonPanel(SwingConstants.VERTICAL, new AbstractButton[] {
			btnGroupUp = new JButton(new GroupMoveUpAction()),
			btnGroupDown = new JButton(new GroupMoveDownAction()),
			null,
			btnGroupAdd = new JButton(new AddGroupAction()),
			btnGroupRemove = new JButton(new RemoveGroupAction())
		});
		
		groupTree = new JTree(new DefaultMutableTreeNode("Scale Groups"));
		groupTree.setRootVisible(false);
		groupTree.setShowsRootHandles(true);
		groupTree.setEditable(false);
		// Single selection keeps every handler to one getSelectionPath.
		groupTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		groupTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {

			public void valueChanged(TreeSelectionEvent event) {
				updateGroupButtonState();				
			}
			
		});
		// Group nodes show as "Group n" and series nodes by their display name; the hidden root's
		// string user object falls through both branches.
		groupTree.setCellRenderer(new DefaultTreeCellRenderer(){

			public Component getTreeCellRendererComponent(JTree tree,
					Object value, boolean sel, boolean expanded, boolean leaf,
					int row, boolean hasFocus) {
				super.getTreeCellRendererComponent(tree, value, sel, expanded,
						leaf, row, hasFocus);
				
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
				Object val = node.getUserObject();
				if(val instanceof Number) {
					setText("Group " + val);
					setIcon(IconsFactory.getImageIcon("chart_line.png"));
				}
				else if(val instanceof SeriesInfo) {
					SeriesInfo info = (SeriesInfo)val;
					setText(info.name);
					setIcon(IconsFactory.getImageIcon("chart_line_single.png"));
				}
				
				return this;
			}
			
		});
		
		panel.add(new JScrollPane(groupTree), 
				new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, 
						GridBagConstraints.NORTHWEST, 
						GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		panel.add(btnPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 
				GridBagConstraints.CENTER, 
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				
		// Starting from an empty tree, this leaves Up, Down and Remove disabled and Add enabled.
		updateGroupButtonState();
		
		return panel;
	}

	/**
	 * Reads the selector panel's list at call time. Scale-group edits on the second tab write
	 * scaleGroup on the SeriesInfo objects that list supplied when the tab was shown.
	 */
	public java.util.List<SeriesInfo> getSelectedSeriesList() {
		return series.getModel();
	}
	
	/**
	 * Refreshes buttons directly after adding, because reaching ten groups must disable Add.
	 */
	private class AddGroupAction extends AbstractAction {
		public AddGroupAction() {
			putValue(NAME, "Add Group");
		}
		
		public void actionPerformed(ActionEvent event) {
			addGroupTreeNode();
			updateGroupButtonState();
		}
	}
	
	/**
	 * Delegates to removeGroupTreeNode, which asks for confirmation first when the group is not
	 * empty.
	 */
	private class RemoveGroupAction extends AbstractAction {
		public RemoveGroupAction() {
			putValue(NAME, "Remove Group");
		}
		
		public void actionPerformed(ActionEvent event) {
			removeGroupTreeNode();
		}
	}
	
	/**
	 * Enabled only when updateGroupButtonState finds a series with a preceding group, which is the
	 * precondition moveSeriesUpInGroup relies on.
	 */
	private class GroupMoveUpAction extends AbstractAction {
		public GroupMoveUpAction(){
			putValue(NAME, "Move Up");
		}

		public void actionPerformed(ActionEvent event) {
			moveSeriesUpInGroup();
		}
	}

	/**
	 * Enabled only when the selected series' group has a following group in child order.
	 */
	private class GroupMoveDownAction extends AbstractAction {
		public GroupMoveDownAction(){
			putValue(NAME, "Move Down");
		}

		public void actionPerformed(ActionEvent event) {
			moveSeriesDownInGroup();
		}
	}

}
