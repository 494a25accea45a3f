/*
 * Shows a deck's details and a card-box picture. The details are title, creator, card count,
 * description and progress; the picture is one image for the deck plus one per compartment, built
 * from CardBox stats. The reset button asks for confirmation, resets the card box for this deck,
 * reloads the deck from the database, redraws, and signals an optional handler. updateCardboxUI
 * rebuilds the compartment row from scratch each time. It picks images by percentage, using
 * getDeckImageIDs or getCompartmentImageIDs to choose the image set and setImageView to choose the
 * band.
 */
package com.quanetix.android.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.itemizedcontent.CardBox;
import com.quanetix.android.itemizedcontent.Deck;

public class GraspDeckInfoView extends RelativeLayout {
	public GraspDeckInfoView(final UBActivity a, final GraspCategory cat, Deck deck, final Handler resetDeckHandler) {
		super(a);
		// One CardBox serves both the first draw and every later reset.
		final CardBox cb = new CardBox(a, cat);

		// Only the ID is kept, so a reset reloads a fresh Deck rather than reusing the one passed
		// in.
		final int deckId = deck.getID();

		setBackgroundColor(Color.BLACK);
		RelativeLayout rl = (RelativeLayout) a.getLayoutInflater().inflate(R.layout.grasp_deck_info_rl, null);
		RelativeLayout.LayoutParams rllp = new  RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,  RelativeLayout.LayoutParams.FILL_PARENT);
		addView(rl, rllp);

		((TextView) findViewById(R.id.deck_title_tv)).setText(deck.getName());
		((TextView) findViewById(R.id.deck_creator_tv)).setText(deck.getCreator());
		((TextView) findViewById(R.id.deck_cards_tv)).setText(deck.getNumFlashCards() + " " + a.getString(R.string.cards));
		((TextView) findViewById(R.id.deck_description_tv)).setText(deck.getDescription());

		Button resetB = (Button) findViewById(R.id.reset_b);
		resetB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder ad = new AlertDialog.Builder(a);
				ad.setMessage(R.string.reset_deck_verfication_message);
				ad.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cb.resetCardbox(deckId);
						Deck updatedDeck = Deck.getDeckFromDB(a, cat, deckId);
						// Redraws with the reloaded deck, so progress and counts show the reset
						// state.
						updateCardboxUI(a, cb, updatedDeck);
						if (resetDeckHandler != null)
							resetDeckHandler.sendEmptyMessage(0);
						dialog.dismiss();
					}});
				ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}});
				ad.create().show();
			}});

		updateCardboxUI(a, cb, deck);
	}

	private void updateCardboxUI(final UBActivity a, CardBox cb, Deck deck) {
		float progress = deck.getProgress();
		((TextView) findViewById(R.id.deck_progress_tv)).setText(progress + a.getString(R.string.percent_complete));

		int deckId = deck.getID();
		// The first element of getDeckInfo is the compartment count; both the stats array and the
		// capacities are sized from it.
		int numCompartments = cb.getDeckInfo(deckId)[0];
		int numCardsPerCompartment[] = cb.getCardBoxStats(a, deckId, numCompartments);

		int numFlashCards = deck.getNumFlashCards();
		int[] capacityForCompartments = cb.calculateCompartmentSizes(numFlashCards, numCompartments);

		// count the cards still in the compartments
		int cardsRemaining = 0;
		// Sums the cards still sitting in any compartment.
		for (int i = 0; i < numCompartments; ++i)
			cardsRemaining += numCardsPerCompartment[i];

		LayoutInflater inflater = a.getLayoutInflater();

		// add deck iv
		LinearLayout compartmentLL = (LinearLayout) inflater.inflate(R.layout.grasp_cardbox_ll, null);
		ImageView compartmentIV = (ImageView) compartmentLL.findViewById(R.id.iv);

		// set image view for deck;
		int[] imageIds = getDeckImageIDs(numFlashCards);
		// The deck image shows the share of cards no longer in a compartment. For example, 20
		// cards with 5 remaining gives 15 * 100 / 20 = 75. A deck with no cards gives 0, which
		// avoids division by zero.
		int percentage = (numFlashCards != 0 ? ((numFlashCards - cardsRemaining) * 100 / numFlashCards) : 0);
		setImageView(percentage, compartmentIV, imageIds[0], imageIds[1], imageIds[2], imageIds[3], imageIds[4]);

		LinearLayout ll = (LinearLayout) findViewById(R.id.card_box_comp_ll);
		// Cleared first so that redrawing after a reset does not append duplicate rows.
		ll.removeAllViews();
		ll.addView(compartmentLL);

		// add main compartments
		for (int i = 0; i < numCompartments; ++i) {
			compartmentLL = (LinearLayout) inflater.inflate(R.layout.grasp_cardbox_ll, null);
	
			int numCards = numCardsPerCompartment[i];
			// The larger of count and capacity is used as the total, so the percentage cannot
			// exceed 100. For example, 7 cards in a compartment sized 5 shows 7/7 at 100%.
			int max = numCards > capacityForCompartments[i] ? numCards : capacityForCompartments[i];
			ImageView iv = (ImageView) compartmentLL.findViewById(R.id.iv);
			// set image view for compartment
			imageIds = getCompartmentImageIDs(max);
			percentage = (numCards * 100 / max);
			setImageView(percentage, iv, imageIds[0], imageIds[1], imageIds[2], imageIds[3], imageIds[4]);
	
			TextView compartmentTV = (TextView) compartmentLL.findViewById(R.id.tv);
			compartmentTV.setText(numCards + "/" + max);
	
			ll.addView(compartmentLL);
		}
		
		Button b = (Button) findViewById(R.id.reset_b);
		// Progress is truncated, so 0.5 counts as 0. Reset stays enabled while there is any
		// whole-number progress or any card remains in a compartment.
		int dp = (int) progress;
		b.setEnabled(dp > 0 || cardsRemaining > 0);
	}

	/**
	 * Small decks cap the fullest image: 5 or fewer cards never go past deck_025, 6 to 10 stop at
	 * deck_050, and 11 to 15 stop at deck_075. Decks above 15 cards use the full set.
	 */
	private int[] getDeckImageIDs(int numCards) {
		// default values, 100% full
		int[] imageIds = new int[5];
		imageIds[0] = R.drawable.deck_000;
		imageIds[1] = R.drawable.deck_025;
		imageIds[2] = R.drawable.deck_050;
		imageIds[3] = R.drawable.deck_075;
		imageIds[4] = R.drawable.deck_100;

		if (numCards <= 5) {
			imageIds[2] = R.drawable.deck_025;
			imageIds[3] = R.drawable.deck_025;
			imageIds[4] = R.drawable.deck_025;
		} else if (numCards <= 10) {
			imageIds[2] = R.drawable.deck_025;
			imageIds[3] = R.drawable.deck_050;
			imageIds[4] = R.drawable.deck_050;
		} else if (numCards <= 15) {
			imageIds[2] = R.drawable.deck_025;
			imageIds[3] = R.drawable.deck_050;
			imageIds[4] = R.drawable.deck_075;
		}

		return imageIds;
	}

	/**
	 * Same capping scheme as getDeckImageIDs, with thresholds of 2, 5 and 8 cards per compartment.
	 */
	private int[] getCompartmentImageIDs(int capacity) {
		// default values, 100% full
		int[] imageIds = new int[5];
		imageIds[0] = R.drawable.deck_comp_000;
		imageIds[1] = R.drawable.deck_comp_025;
		imageIds[2] = R.drawable.deck_comp_050;
		imageIds[3] = R.drawable.deck_comp_075;
		imageIds[4] = R.drawable.deck_comp_100;

		if (capacity <= 2) {
			imageIds[2] = R.drawable.deck_comp_025;
			imageIds[3] = R.drawable.deck_comp_025;
			imageIds[4] = R.drawable.deck_comp_025;
		} else if (capacity <= 5) {
			imageIds[2] = R.drawable.deck_comp_025;
			imageIds[3] = R.drawable.deck_comp_050;
			imageIds[4] = R.drawable.deck_comp_050;
		} else if (capacity <= 8) {
			imageIds[2] = R.drawable.deck_comp_025;
			imageIds[3] = R.drawable.deck_comp_050;
			imageIds[4] = R.drawable.deck_comp_075;
		}

		return imageIds;
	}

	/**
	 * Bands are 0 or below for zero, 1–25 for one, 26–50 for two, 51–75 for three, and above 75
	 * for four. For example, 60 selects three.
	 */
	private void setImageView(int percentage, ImageView imageView, int zero, int one, int two, int three, int four) {
		Drawable image;

		if (percentage > 0 && percentage <= 25)
			image = getResources().getDrawable(one);
		else if (percentage > 25 && percentage <= 50)
			image = getResources().getDrawable(two);
		else if (percentage > 50 && percentage <= 75)
			image = getResources().getDrawable(three);
		else if (percentage > 75)
			image = getResources().getDrawable(four);
		else
			image = getResources().getDrawable(zero);

		imageView.setImageDrawable(image);
	}
}
