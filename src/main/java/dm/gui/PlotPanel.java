package dm.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * The PlotPanel shows a scrollable PLot with buttons, state informaion, etc.
 */
public class PlotPanel extends JPanel implements ActionListener, ItemListener {
	
	/* The plot shown in this panel. */
	private Plot plot;
	
	/* Headline check box; toggles the visibility of the plot and its buttons. */
	private JCheckBox headlineCheckBox;
	
	/* Buttons for the instance plot setting and for deciding which additional
	 * lines are drawn. */
	private JRadioButton instancePlotRadioButton, blackLineRadioButton, graphMaxRadioButton, graphMinRadioButton;

	/* Scroll pane of this panel. */
	private JScrollPane scrollPane;

	/* Buttons for closing, showing images and saving as JPEG.
 	 */
	private JButton saveAsJPEGButton, closeButton, thumbsButton;
	
	/* Zoom text fields. */
	private JTextField pixelToRatioTextField, heightTextField;

	/* Reference to the containing InterconnectPanel. */
	private InterconnectPanel interconnectPanel;
	
	/* JPanel with plot in it. */
	private JPanel contentPanel;

	/* JPanel with the plot's buttons. */
	private JPanel buttonPanel;

	/**
	 * Constructs a new PlotPanel from a given Plot.
	 * @param p - Newly created Plot to show in this panel.
	 */
	public PlotPanel(Plot p) {
		plot = p;
		plot.setPlotPanel(this);
		
		Color brightColor = new Color(220, 220, 250);
		Color darkColor = new Color(200, 200, 250);
		
		// Create radio buttons for all possible plot options.
		instancePlotRadioButton = new JRadioButton("instance plot");
		instancePlotRadioButton.addActionListener(this);
		instancePlotRadioButton.setActionCommand("instance plot");
		instancePlotRadioButton.setSelected(plot.isInstancePlot());
		instancePlotRadioButton.setBackground(brightColor);

		blackLineRadioButton = new JRadioButton("line");
		blackLineRadioButton.addActionListener(this);
		blackLineRadioButton.setActionCommand("black line");
		blackLineRadioButton.setToolTipText("show black line in this plot");
		blackLineRadioButton.setBackground(brightColor);

		graphMaxRadioButton = new JRadioButton("max");
		graphMaxRadioButton.addActionListener(this);
		graphMaxRadioButton.setActionCommand("graph max");
		graphMaxRadioButton.setToolTipText("show graph maximum in this plot");
		graphMaxRadioButton.setBackground(brightColor);

		graphMinRadioButton = new JRadioButton("min");
		graphMinRadioButton.addActionListener(this);
		graphMinRadioButton.setActionCommand("graph min");
		graphMinRadioButton.setToolTipText("sho graph minimum in this plot");
		graphMinRadioButton.setBackground(brightColor);

		closeButton = new JButton("x");
		closeButton.setActionCommand("close");
		closeButton.addActionListener(this);
		closeButton.setToolTipText("close this plot");

		// set up heightTextField
		heightTextField = new JTextField(Integer.toString(plot.getSize().height), 3);
		heightTextField.addActionListener(this);
		heightTextField.setActionCommand("set height");
		heightTextField.setToolTipText("height of this plot in pixel");

		// set up pixelToRatioTextField
		pixelToRatioTextField = new JTextField(plot.getBarWidth() + ":" + plot.getBarRatio(), 4);
		pixelToRatioTextField.addActionListener(this);
		pixelToRatioTextField.setActionCommand("set pixel and ratio");
		pixelToRatioTextField.setToolTipText("width of bars in pixel : number of instances bar represents");
		
		// create thumbs button
		thumbsButton = new JButton("images");
		thumbsButton.setActionCommand("view");
		thumbsButton.addActionListener(this);
		thumbsButton.setToolTipText("Show images according to selected instances");

		// create a save as JPEG button
		saveAsJPEGButton = new JButton("JPEG");
		saveAsJPEGButton.setActionCommand("save as JPEG");
		saveAsJPEGButton.addActionListener(this);
		saveAsJPEGButton.setToolTipText("save this plot as a JPEG");
		
		this.setLayout(new BorderLayout());
		
		// Create and populate headline panel.
		JPanel headlinePanel = new JPanel();
		headlinePanel.setBackground(darkColor);
		headlinePanel.setLayout(new FlowLayout());
		headlineCheckBox = new JCheckBox("", true);
		headlineCheckBox.setBackground(brightColor);
		headlineCheckBox.addItemListener(this);
		headlinePanel.add(headlineCheckBox);
		
		// Add headline panel to north panel
		JPanel northPanel = new JPanel();
		northPanel.setLayout(new BorderLayout());
		northPanel.add(headlinePanel, BorderLayout.WEST);
		northPanel.setBackground(darkColor);
		
		// Add button panel to the north panel
		buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout());
		buttonPanel.add(instancePlotRadioButton);
		buttonPanel.add(blackLineRadioButton);
		buttonPanel.add(graphMaxRadioButton);
		buttonPanel.add(graphMinRadioButton);
		buttonPanel.add(heightTextField);		
		buttonPanel.add(saveAsJPEGButton);
		buttonPanel.add(thumbsButton);
		buttonPanel.add(pixelToRatioTextField);	
		buttonPanel.add(closeButton);
		buttonPanel.setBackground(darkColor);
		northPanel.add(buttonPanel, BorderLayout.EAST);
		this.add(northPanel, BorderLayout.NORTH);
		
		// Add content panel with plot to the center.
		contentPanel = new JPanel();
		contentPanel.add(plot);
		this.add(contentPanel, BorderLayout.CENTER);
		
		actualizeRadioButtons();
	}
	
	/**
	 * Gets the plot from the PlotPanel.
	 * @return Reference to the Plot contained in this PlotPanel.
	 */
	public Plot getPlot() {
		return plot;
	}

	/**
	 * Sets a new headline and its tooltip.
	 * @param s - The headline text.
	 * @param s2 - The headline tooltip.
	 */
	public void setHeadline(String s, String s2) {
		headlineCheckBox.setText(s);
		headlineCheckBox.setToolTipText(s2);
	}

	/**
	 * Sets a reference to the current interconnectPanel.
	 * @param ip - The interconnectPanel this PlotPanel is in.
	 */
	public void setInterconnectPanel(InterconnectPanel ip) {
		interconnectPanel = ip;
	}

	/**
	 * Sets the state of the instance plot radio button.
	 * Doesn't call a redraw!
	 * 
	 * @param value - Whether the instance plot button should be selected.
	 */
	public void setInstancePlot(boolean value) {
		instancePlotRadioButton.setSelected(value);
	}
	
	/**
	 * Classic actionPerformed to react on button inputs in the plot panel.
	 */
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		
		if(command.equals("close")) {
			// tell the interconnectPanel to close the this PlotPanel
			interconnectPanel.removePlotPanel(this);
		} else if(command.equals("instance plot")) {
			plot.setInstancePlot(instancePlotRadioButton.isSelected());		
		} else if(command.equals("black line")) {
			plot.setShowBlackLine(blackLineRadioButton.isSelected());
		} else if(command.equals("graph max")) {
			plot.setShowGraphMax(graphMaxRadioButton.isSelected());	
		} else if(command.equals("graph min")) {
			plot.setShowGraphMin(graphMinRadioButton.isSelected());			
		} else if(command.equals("view")) {
			viewSelectedImages();		
		} else if(command.equals("save as JPEG")) {
			plot.saveAsJPEG();		
		} else if(command.equals("set pixel and ratio")) {
			try {
				String text = pixelToRatioTextField.getText();
				StringTokenizer st = new StringTokenizer(text, ":");
				String p = st.nextToken();
				String r = st.nextToken();
				int width = Integer.parseInt(p);
				int ratio = Integer.parseInt(r);
				if(width > 0 && ratio > 0) {
					plot.setBarWidth(width);
					plot.setBarRatio(ratio);
					interconnectPanel.revalidate();
				} else
					JOptionPane.showMessageDialog(this, "Should be in Format [pixel]:[ratio]  (e.g. 3:2)\nwhere [pixel] and [ratio] are Integers bigger than 0!", "Error", JOptionPane.ERROR_MESSAGE);
			} catch(NumberFormatException | NoSuchElementException nfe) {
				JOptionPane.showMessageDialog(this, "Should be in Format pixel to ratio [int]:[int] (e.g. 3:2)!", "Error", JOptionPane.ERROR_MESSAGE);
				pixelToRatioTextField.setText(plot.getBarWidth() + ":" + plot.getBarRatio());
			}
		} else if(command.equals("set height")) {
			try {
				int height = Integer.parseInt(heightTextField.getText());
				if(height > 0) {
					plot.setHeight(height);
					interconnectPanel.revalidate();
				} else
					JOptionPane.showMessageDialog(this, "Height shoud be a Integer bigger than 0!", "Error", JOptionPane.ERROR_MESSAGE);
			} catch(NumberFormatException nfe) {
				JOptionPane.showMessageDialog(this, "Should be a Integer (e.g. 200)!", "Error", JOptionPane.ERROR_MESSAGE);
				heightTextField.setText(Integer.toString(plot.getSize().height));
			}		
		} 
	}

	/**
	 * Shows a ThumbFrame with all images from the selected instances in this PlotPanels Plot.
	 *
	 */
	private void viewSelectedImages() {
		String[] names = plot.getOPTICSInformation().getNameOrder();
		boolean[] selected = plot.getSelected();
		LinkedList<String> list = new LinkedList<String>();
		for (int x = 0; x < selected.length; x++) {
			if (selected[x]) {
				String s = names[x].substring(names[x].indexOf(":")+1);
				System.out.println(s);
				list.add(s);
				}
		}
		try {
			new ThumbFrame(list, Viewer.IMGDIRECTORY);
		} catch (Exception io) {
			io.printStackTrace();
		}
		
	}
	
	/**
	 * Sets a new Bar width text of the text field.
	 * @param text - The string (e.g. "2:1") to show.
	 */
	public void setPixelToRatioTextField(String text) {
		pixelToRatioTextField.setText(text);
	}
	
	/**
	 * Adjusts the settings of all radio buttons according to the associated plot's
	 * state.
	 */
	public void actualizeRadioButtons() {
		blackLineRadioButton.setSelected(plot.isShowingBlackLine());
		graphMaxRadioButton.setSelected(plot.isShowingGraphMax());
		graphMinRadioButton.setSelected(plot.isShowingGraphMin());
	}
	
	/**
	 * This method cleans up memory used by this panel. Call this when you're not using it.
	 */
	public void dispose() {
		plot = null;
		instancePlotRadioButton = null;
		headlineCheckBox = null;
		scrollPane = null;
		closeButton = null;
		thumbsButton = null;
		saveAsJPEGButton = null;
		pixelToRatioTextField = null;
		interconnectPanel = null;
	}

	/**
	 * Itemlistener only used for the headlineCheckBox.
	 **/
	public void itemStateChanged(ItemEvent e) {
		if(e.getSource() == headlineCheckBox) {
			boolean visible = headlineCheckBox.isSelected();
			contentPanel.setVisible(visible);
			buttonPanel.setVisible(visible);
		}
	}
}
