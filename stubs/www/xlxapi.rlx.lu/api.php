XLX007@xlx007.reflectors.example
XLX076@xlx076.reflectors.example
XLX999@unknown.reflectors.example
