/*
 * Lets the user set the clock limit held in Board3.maxTimeMillis as minutes and seconds. One
 * lazily created frame is shared through getInstance. showCentered places it and loads the current
 * limit into the fields, and Ok writes the parsed values back. Cancel, and Ok after a successful
 * parse, dispose the frame, while a parse error leaves it open.
 */
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public final class TournamentTimeDialog extends JFrame implements ActionListener {

	private static final long serialVersionUID = 4322146073905681027L;
	
	private final JTextField minutesField;
	private final JTextField secondsField;
	private final JButton okButton;
	private final JButton cancelButton;
	
	private static TournamentTimeDialog instance;
	
	private TournamentTimeDialog() {
		super();
		final GridBagLayout gridbag = new GridBagLayout();
		final GridBagConstraints gc = new GridBagConstraints();
		gc.insets = new Insets(3, 3, 3, 3);
		setLayout(gridbag);
		setTitle("Clock?");
		final JLabel minutes = new JLabel("Minutes");
		gc.fill = GridBagConstraints.NONE;
		// RELATIVE then REMAINDER puts two components on each grid row, giving label-field rows
		// and then a row for the buttons.
		gc.gridwidth = GridBagConstraints.RELATIVE;
		gc.anchor = GridBagConstraints.WEST;
		gridbag.setConstraints(minutes, gc);
		add(minutes);
		minutesField = new JTextField(4);
		gc.fill = GridBagConstraints.NONE;
		gc.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(minutesField, gc);
		add(minutesField);
		final JLabel seconds = new JLabel("Seconds");
		gc.fill = GridBagConstraints.NONE;
		gc.gridwidth = GridBagConstraints.RELATIVE;
		gc.anchor = GridBagConstraints.WEST;
		gridbag.setConstraints(seconds, gc);
		add(seconds);
		secondsField = new JTextField(4);
		gc.fill = GridBagConstraints.NONE;
		gc.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(secondsField, gc);
		add(secondsField);
		okButton = new JButton("Ok");
		okButton.addActionListener(this);
		gc.fill = GridBagConstraints.NONE;
		gc.gridwidth = GridBagConstraints.RELATIVE;
		gridbag.setConstraints(okButton, gc);
		add(okButton);
		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(this);
		gc.fill = GridBagConstraints.NONE;
		gc.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(cancelButton, gc);
		add(cancelButton);
		// Gives Ok the preferred size of the wider Cancel button so the two match.
		okButton.setPreferredSize(cancelButton.getPreferredSize());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(180, 120);
	}

	/**
	 * Synchronized so that concurrent first calls cannot build two frames.
	 */
	public static synchronized TournamentTimeDialog getInstance() {
		if(instance == null) {
			instance = new TournamentTimeDialog();
		}
		return instance;
	}
	
	public final void showCentered(final Component parentComponent) {
		if(parentComponent != null) {			
			// The frame is centred on the parent as it is placed on the screen.
			setLocationRelativeTo(parentComponent);
		}
		// Splits the limit into whole minutes and leftover seconds, so 150000 ms shows as 2 and
		// 30.
		minutesField.setText(""+(int)(Board3.maxTimeMillis / 60000L));
		secondsField.setText(""+(int)(Board3.maxTimeMillis % 60000L / 1000L));
	}
	
	@Override
	public final void actionPerformed(final ActionEvent event) {
		if(event.getSource() == okButton) {
			final int minutes;
			final int seconds;
			try {
				minutes = Integer.parseInt(minutesField.getText().trim());
				seconds = Integer.parseInt(secondsField.getText().trim());
			}
			catch(final NumberFormatException e) {
				JOptionPane.showMessageDialog(this, "Not a number", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Nothing is written unless both fields parse. 2 minutes and 30 seconds store 150000.
			Board3.maxTimeMillis = minutes * 60000 + seconds * 1000;
		}
		this.dispose();
	}
	
}
