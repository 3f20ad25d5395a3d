/*
 * Swing preferences panel with two grouped radio buttons that choose how a simultaneous connection
 * in Loa is scored: as a draw or as a win for the moving player. The buttons start from LoaGame's
 * current draw rule, and apply writes the selection back.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Preferences panel for Loa
 * 
 */
public class LoaPanel extends JPanel implements ApplyListener
{
	private static final long serialVersionUID = -3520335100702790699L;

	private javax.swing.JRadioButton drawButton;
    private javax.swing.JRadioButton winButton;
    
	public LoaPanel ()
    {
		initLayout();

    }

	private void initLayout()
	{
		GridBagConstraints gridBagConstraints1;

		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.insets = new java.awt.Insets(5,77,123,78);
		gridBagConstraints1.gridy = 0;
		gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints1.gridx = 0;
		
		setLayout(new java.awt.GridBagLayout());
		setSize(300, 200);
		
		// Grouping makes selecting one button deselect the other.
		ButtonGroup group = new javax.swing.ButtonGroup();
	
		
		JPanel radioPanel = new JPanel(new GridLayout(2,1,0,0));
		radioPanel.setBorder(new javax.swing.border.TitledBorder(new javax.swing.border.EtchedBorder(), 
		"Simultaneous Connection"));
		add(radioPanel, gridBagConstraints1);
		                		
        // The initial states are complementary, so exactly one button starts selected.
        drawButton = new javax.swing.JRadioButton("Draw", LoaGame.isDrawRule());
        group.add(drawButton);
        radioPanel.add(drawButton);
                                                        
        winButton = new javax.swing.JRadioButton("Win For Moving Player", !LoaGame.isDrawRule());
        group.add(winButton);
        radioPanel.add(winButton);
        drawButton.setMnemonic('D'); 		
	}
	
	@Override
	public final void apply()
	{
		// Only the draw button is read; because the buttons are grouped, an unselected draw button
		// sets the rule to false, which is the win option.
		LoaGame.setDrawRule(drawButton.isSelected());
	}

}
