// Stand-in for the mediation SDK's bidding unit: the unit that bids for the network's placement.
package com.cleversolutions.ads.bidding

import com.cleversolutions.ads.mediation.MediationInfo

class BiddingUnit(val info: MediationInfo)
