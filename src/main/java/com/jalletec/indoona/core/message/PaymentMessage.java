/*
 * Wraps a message stanza carrying the custom payment extension and renders it as chat text.
 * fromStanza admits only stanzas whose extension was parsed as PaymentExtension, and every getter
 * reads that extension again from the stanza and returns one raw field of it. getMessageText and
 * getBalloonText combine those fields with contact names from ContactsService, the local bare JID
 * from XmppUtils and, for the full text, amount formatting from PaymentManager. They then pick a
 * string resource by whether the local user is the extension's recipient, its payer or neither.
 */
package com.jalletec.indoona.core.message;

import android.text.TextUtils;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.ui.PaymentManager;
import com.jalletec.indoona.core.e.extensions.PaymentExtension;
import com.jalletec.indoona.core.model.UserAddress;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.util.XmppUtils;

import org.jivesoftware.smack.util.StringUtils;

public class PaymentMessage extends BaseStanza
{
	public static enum PaymentStatus
	{
		PAYMENT,
		ERROR,
	}

	private PaymentMessage(org.jivesoftware.smack.packet.Message stanza)
	{
		super(stanza);
	}
	
	public static PaymentMessage fromStanza(org.jivesoftware.smack.packet.Message stanza)
	{
		org.jivesoftware.smack.packet.PacketExtension extension = stanza.getExtension("x", "urn:xmpp:custom_payment");
		if (extension == null || !(extension instanceof PaymentExtension))
			return null;
		
		return new PaymentMessage(stanza);
	}
	
	public PaymentStatus getPaymentStatus()
	{
		PaymentExtension ext = getPaymentExtension();
		// Maps the extension type "payment" to PAYMENT and "error" to ERROR; any other value, null
		// included, gives null, which both text methods turn into an empty string.
		if ("payment".equals(ext.getType()))
		{
			return PaymentStatus.PAYMENT;
		}
		else
		if ("error".equals(ext.getType()))
		{
			return PaymentStatus.ERROR;
		}
		
		return null;
	}
	
	public String getPaymentId()
	{
		// Returns the extension's recipient field, which getMessageText and getBalloonText use as
		// the sender's JID.
		return getPaymentExtension().getRecipient();
	}
	
	public String getAmountText()
	{
		// Returns the recipient name, used as the sender's fallback name when no contact matches.
		return getPaymentExtension().getRecipientName();
	}
	
	public String getCurrency()
	{
		return getPaymentExtension().getCurrency();
	}
	
	public String getSenderJid()
	{
		// Returns the extension's amount string, which getMessageText parses together with the
		// currency.
		return getPaymentExtension().getAmount();
	}
	
	public String getReceiverJid()
	{
		// Returns the description field, passed to the message strings as a format argument.
		return getPaymentExtension().getDescription();
	}
	
	public String getReceiverNumber()
	{
		return getPaymentExtension().getPayer();
	}
	
	public String getReceiverName()
	{
		return getPaymentExtension().getPayerName();
	}
	
	public String getResultCode()
	{
		return getPaymentExtension().getResult();
	}
	
	private PaymentExtension getPaymentExtension()
	{
		org.jivesoftware.smack.packet.PacketExtension ext = getStanza().getExtension("x", "urn:xmpp:custom_payment");
		// No null check here: callers rely on fromStanza having found the extension when the
		// wrapper was created.
		return (PaymentExtension) ext;
	}
	
	public String getMessageText()
	{
		// Without a recipient value there is no one to attribute the payment to, so the text is
		// empty.
		if (TextUtils.isEmpty(getPaymentExtension().getRecipient()))
			return "";
		
		String result = "";
		
		String senderJid = null;
		String senderName = getAmountText();
		String receiverJid = null;
		String cashFormat = "";
		String cashSymbol = "";
		
		boolean senderMyself = false;
		boolean receiverMyself = false;
		String result_code = "";
		
		ContactsService cs = ContactsService.getInstance();
		
		senderJid = getPaymentId();
		// A known contact's name replaces the name carried in the extension; a missing
		// ContactsService instance or an unknown contact keeps the extension value.
		UserAddress from = (cs != null ? cs.findContact(StringUtils.parseName(senderJid)) : null);
		if (from != null) senderName = from.getName();

		String recipient = getReceiverNumber();
		String receiver = getReceiverName();
		UserAddress dest = (cs != null ? cs.findContact(StringUtils.parseName(recipient)) : null);
		if (dest != null) receiver = dest.getName();
		receiverJid = getReceiverJid();
		
		// Both flags stay false when no local JID is available, which sends the PAYMENT case to
		// the third-party branch.
		String myJid = XmppUtils.getBareJid(true);
		if (!TextUtils.isEmpty(myJid))
		{
			senderMyself = myJid.equals(getPaymentExtension().getRecipient());
			receiverMyself = myJid.equals(getPaymentExtension().getPayer());
		}
		
		result_code = getResultCode();
		
		String currency = getCurrency();
		String amount = getSenderJid();
		double amountValue = 0.0;
		// With no amount or currency, amountValue stays 0.0 and the formatted amount and symbol
		// stay empty; for an error or cancel result this leads to the short failure text naming
		// only the sender.
		if (amount != null && currency != null)
		{
			amountValue = PaymentManager.getInstance().parseAmount(amount, currency);
			cashFormat = PaymentManager.getInstance().formatAmount(amountValue, currency);
			cashSymbol = PaymentManager.getInstance().getSymbolForCode(currency);
		}
		
		if (getPaymentStatus() == null)
			return result;
		
		switch (getPaymentStatus())
		{
			case PAYMENT:
				// The recipient check comes first, so if the local JID matched both fields this
				// branch wins; here only an "ok" result produces text, and any other code leaves
				// it empty.
				if (senderMyself)
				{
					if ("ok".equals(result_code))
					{
						result = Indoona.getAppContext().getString(R.string.xmpp_payment_other_to_myself, cashSymbol, cashFormat, receiverJid, receiver);
					}
				}
				else
				if (receiverMyself)
				{
					if ("ok".equals(result_code))
					{
						result = Indoona.getAppContext().getString(R.string.xmpp_payment_myself_to_other, cashSymbol, cashFormat, receiverJid, senderName);
					}
					else
					if ("error".equals(result_code) || "cancel".equals(result_code))
					{
						// A zero amount returns the short failure string with just the sender name
						// instead of the one that shows symbol and amount.
						if (amountValue == 0.0)
							return Indoona.getAppContext().getString(R.string.xmpp_payment_transaction_failure_balloon, senderName);
						
						result = Indoona.getAppContext().getString(R.string.xmpp_payment_transaction_failure, cashSymbol, cashFormat, receiverJid, senderName);
					}
				}
				else
				{
					if ("ok".equals(result_code))
					{
						result = Indoona.getAppContext().getString(R.string.xmpp_payment_other_to_other, receiver, cashSymbol, cashFormat, receiverJid, senderName);
					}
					else
					if ("error".equals(result_code) || "cancel".equals(result_code))
					{
						if (amountValue == 0.0)
							return Indoona.getAppContext().getString(R.string.xmpp_payment_transaction_failure_balloon, senderName);
						
						result = Indoona.getAppContext().getString(R.string.xmpp_payment_transaction_failure, cashSymbol, cashFormat, receiverJid, senderName);
					}
				}
				break;
			
			case ERROR:
				break;
		}
		
		return result;
	}
	
	public String getBalloonText()
	{
		if (TextUtils.isEmpty(getPaymentExtension().getRecipient()))
			return "";
		
		String result = "";
		
		String sender = getAmountText();
		String receiver = getReceiverName();
		boolean senderMyself = false;
		boolean receiverMyself = false;
		
		ContactsService cs = ContactsService.getInstance();
		
		String senderJid = getPaymentId();
		UserAddress from = (cs != null ? cs.findContact(StringUtils.parseName(senderJid)) : null);
		if (from != null) sender = from.getName();

		String recipient = getReceiverNumber();
		UserAddress dest = (cs != null ? cs.findContact(StringUtils.parseName(recipient)) : null);
		if (dest != null) receiver = dest.getName();

		String myJid = XmppUtils.getBareJid(true);
		if (!TextUtils.isEmpty(myJid))
		{
			senderMyself = myJid.equals(getPaymentExtension().getRecipient());
			receiverMyself = myJid.equals(getPaymentExtension().getPayer());
		}
		
		if (getPaymentStatus() == null)
			return result;
		
		switch (getPaymentStatus())
		{
			case PAYMENT:
				// Unlike getMessageText, the balloon ignores the result code and amount and only
				// names the counterpart.
				if (senderMyself)
				{
					result = Indoona.getAppContext().getString(R.string.xmpp_payment_other_to_myself_balloon, receiver);
				}
				else
				if (receiverMyself)
				{
					result = Indoona.getAppContext().getString(R.string.xmpp_payment_myself_to_other_balloon, sender);
				}
				else
				{
					result = Indoona.getAppContext().getString(R.string.xmpp_payment_other_to_other_balloon, receiver, sender);
				}
				break;
			
			case ERROR:
				break;
		}
		
		return result;
	}
}
