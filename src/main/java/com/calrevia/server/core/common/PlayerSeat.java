/*
 * Holds one seated player's name, seat number, chip stack and status code. It is built from plain
 * values or from an XML element, and toXmlElement writes the same four fields as a "py" node whose
 * attribute names match those the element constructor reads.
 */
package com.calrevia.server.core.common;

import com.velravik.desktop.util.XmlNode;

import org.w3c.dom.Element;

public class PlayerSeat
{
	private String name;
	private int seat;
	private double stack;
	private int status;
	
	public PlayerSeat(String name, double stack, int seat, int status)
	{
		setName(name);
		setStack(stack);
		setSeat(seat);
		setStatus(status);
	}
	
	/**
	 * A missing or non-numeric b, p or s attribute makes parsing throw NumberFormatException,
	 * since getAttribute yields an empty string for an absent attribute.
	 */
	public PlayerSeat(Element el)
	{
		setName(el.getAttribute("n"));
		setStack(Double.parseDouble(el.getAttribute("b")));
		setSeat(Integer.parseInt(el.getAttribute("p")));
		setStatus(Integer.parseInt(el.getAttribute("s")));
	}
	
	public XmlNode toXmlElement()
	{
		XmlNode py = new XmlNode("py");
		py.setAttribute("n", getName());
		py.setAttribute("p", getSeat());
		py.setAttribute("b", getStack());
		py.setAttribute("s", getStatus());
		return py;
	}
	
	public double getStack()
	{
		return stack;
	}
	public void setStack(double stack)
	{
		this.stack = stack;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public int getSeat()
	{
		return seat;
	}
	public void setSeat(int seat)
	{
		this.seat = seat;
	}
	
	public int getStatus()
	{
		return status;
	}
	
	/**
	 * convert status to some text.
	 * @return
	 */
	public String getStatusText()
	{
		switch(getStatus())
		{
		case 5:
			return "Eliminated";
		case 30:
			return "Seated";
		default:
			return ""+getStatus();
		}
	}
	
	public void setStatus(int status)
	{
		this.status = status;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("pp(");
		sb.append(name);
		sb.append(",");
		sb.append(seat);
		sb.append(",");
		sb.append(status);
		sb.append(",");
		sb.append(stack);
		sb.append(")");
		return sb.toString();
	}
}
