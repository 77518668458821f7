#!/bin/sh
# Makes the test files of the conversion tests (Debian: dcmtk). Run in this folder.
set -e
head() {
cat <<H
(0008,0016) UI =$2
(0008,0018) UI [1.2.826.0.1.3680043.2.1125.10.$1.1]
(0008,0060) CS [$3]
(0010,0010) PN [Test]
(0010,0020) LO [P10]
(0020,000d) UI [1.2.826.0.1.3680043.2.1125.10.$1]
(0020,000e) UI [1.2.826.0.1.3680043.2.1125.10.$1.2]
(0020,0013) IS [1]
(0028,0002) US 1
(0028,0004) CS [MONOCHROME2]
(0028,0100) US 16
(0028,0101) US 16
(0028,0102) US 15
H
}
# CT 4x2, signed, rescale -1024/1, window 40/400, columns 0.5 mm and rows 1 mm apart, one overlay
# (pixels (0,0) and (3,1) set); stored values 864 1064 1264 0 / 2000 964 1164 1064
{ head 1 CTImageStorage CT; cat <<P
(0020,0032) DS [0\0\0]
(0020,0037) DS [1\0\0\0\1\0]
(0028,0010) US 2
(0028,0011) US 4
(0028,0030) DS [1\0.5]
(0028,0103) US 1
(0028,1050) DS [40]
(0028,1051) DS [400]
(0028,1052) DS [-1024]
(0028,1053) DS [1]
(6000,0010) US 2
(6000,0011) US 4
(6000,0040) CS [G]
(6000,0050) SS 1\1
(6000,0100) US 1
(6000,0102) US 0
(6000,3000) OW 0081
(7fe0,0010) OW 0360\0428\04f0\0000\07d0\03c4\048c\0428
P
} > ct.txt
dump2dcm +te ct.txt ct.dcm
# 4x1 unsigned with a VOI LUT: stored 0..3 map to 0, 100, 200, 4000
{ head 2 SecondaryCaptureImageStorage OT; cat <<P
(0028,0010) US 1
(0028,0011) US 4
(0028,0103) US 0
(0028,3010) SQ (Sequence with explicit length #=1)
  (fffe,e000) na (Item with explicit length #=2)
    (0028,3002) US 4\0\16
    (0028,3006) US 0\100\200\4000
  (fffe,e00d) na (ItemDelimitationItem for re-encoding)
(fffe,e0dd) na (SequenceDelimitationItem for re-encod.)
(7fe0,0010) OW 0000\0001\0002\0003
P
} > voi.txt
dump2dcm +te voi.txt voi.dcm
# XA 2x2, two frames: a mask 300 300 / 400 400, then the same with 250 at (1,0)
{ head 3 XRayAngiographicImageStorage XA; cat <<P
(0028,0008) IS [2]
(0028,0010) US 2
(0028,0011) US 2
(0028,0103) US 0
(7fe0,0010) OW 012c\012c\0190\0190\012c\00fa\0190\0190
P
} > dsa.txt
dump2dcm +te dsa.txt dsa.dcm
# XA 4x4, two frames of 0, one overlay plane of two frames from image frame 1: the diagonal, then
# the anti-diagonal
{ head 4 XRayAngiographicImageStorage XA; cat <<P
(0028,0008) IS [2]
(0028,0010) US 4
(0028,0011) US 4
(0028,0103) US 0
(6000,0010) US 4
(6000,0011) US 4
(6000,0015) IS [2]
(6000,0040) CS [G]
(6000,0050) SS 1\1
(6000,0051) US 1
(6000,0100) US 1
(6000,0102) US 0
(6000,3000) OW 8421\1248
(7fe0,0010) OW 0000\0000\0000\0000\0000\0000\0000\0000\0000\0000\0000\0000\0000\0000\0000\0000\0000\0000\0000\0000\0000\0000\0000\0000\0000\0000\0000\0000\0000\0000\0000\0000
P
} > mfo.txt
dump2dcm +te mfo.txt mfo.dcm
rm -f *.txt
